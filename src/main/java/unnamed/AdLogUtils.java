/*
 * Static one-line helpers that build strings and Android or billing objects, or pass a composed
 * message on to a log call. None of them keeps state, and each takes everything it needs as
 * arguments, so they can be called in any order. Several append to a StringBuilder the caller
 * supplies, so that builder's earlier content stays in front of the new text and the builder is
 * left changed after the call.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.RelativeLayout;

import co.gartelor.sdk.api.GartelorLogger;
import co.gartelor.sdk.api.GartelorLoggerKt;

import com.android.billingclient.api.BillingResult;
import com.applovin.mediation.MaxAdFormat;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzeh;
import com.google.android.gms.internal.measurement.zzbk;
import com.google.android.gms.internal.measurement.zzh;
import com.ironsource.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AdLogUtils {
    /**
     * The message is prefix followed by the string form of value. The suffix parameter goes first
     * to logger.a, so the order of arguments here differs from the order passed on.
     */
    public static void logWithSuffix(String prefix, com.inmobi.media.r3 value, com.inmobi.media.bm logger, String suffix) {
        logger.a(suffix, new StringBuilder(prefix).append(value).toString());
    }

    /**
     * Ring-buffer style index: start 3, totalCount 5, offset 2 and size 4 give (3+5-2)%4 = 2.
     * Java's % keeps the sign of the dividend, so a negative sum gives a negative result, and a
     * size of 0 throws ArithmeticException.
     */
    public static int ringIndex(int start, int totalCount, int offset, int size) {
        return ((start + totalCount) - offset) % size;
    }

    /**
     * The two extras are added to the string length, so "abc" with 2 and 4 gives 9. A null value
     * throws NullPointerException.
     */
    public static int lengthPlus(int extra1, int extra2, String value) {
        return value.length() + extra1 + extra2;
    }

    public static GradientDrawable createShapeDrawable(int shape) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        return drawable;
    }

    public static Bundle createBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public static RelativeLayout.LayoutParams createLayoutParams(int width, int height, int rule) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(rule);
        return params;
    }

    public static BillingResult buildBillingResult(int responseCode, String debugMessage) {
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(responseCode);
        builder.setDebugMessage(debugMessage);
        return builder.build();
    }

    /**
     * The parcel is recycled after its binder is read, so the caller must not use it afterwards.
     */
    public static IObjectWrapper readWrapper(Parcel parcel) {
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    public static com.mbridge.msdk.setting.g resolveSettings(com.mbridge.msdk.setting.i settings) {
        return settings.f(com.mbridge.msdk.foundation.controller.c.n().b());
    }

    /**
     * zzh.zza gets the enum name, the count and the list before the element is read, so if it
     * throws, no element is read. list.get throws IndexOutOfBoundsException for an index outside
     * the list.
     */
    public static Object getListItem(zzbk key, int count, List list, int index) {
        zzh.zza(key.name(), count, list);
        return list.get(index);
    }

    public static String appendLong(long value, String prefix, StringBuilder builder) {
        builder.append(prefix);
        builder.append(value);
        return builder.toString();
    }

    public static String concatObject(com.inmobi.media.d70 value, String tag, String prefix) {
        // tag.getClass() only forces a NullPointerException when tag is null. Tag takes no part in
        // the returned string.
        tag.getClass();
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String appendFields(StringBuilder builder, String prefix, int value, String suffix) {
        builder.append(prefix);
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * A comma goes before every element after the first, so {"a","b","c"} becomes "a,b,c". A
     * single element gets no comma, and an empty array yields "".
     */
    public static String joinWithComma(CharSequence[] values) {
        StringBuilder builder = new StringBuilder();
        if (values.length > 0) {
            builder.append(values[0]);

            for (int index = 1; index < values.length; index++) {
                builder.append(",");
                builder.append(values[index]);
            }
        }

        return builder.toString();
    }

    public static JSONObject getJsonObject(com.applovin.impl.m5 source, String key) {
        return source.a(key, new JSONObject());
    }

    public static void logFormatted(int length, int value, String prefix, String tag) {
        // The length argument only sets the builder's starting capacity. It never cuts the
        // message.
        zzeh.zzc(tag, new StringBuilder(length).append(prefix).append(value).toString());
    }

    public static void appendAll(int value, String part1, String part2, String part3, StringBuilder builder) {
        builder.append(part1);
        builder.append(value);
        builder.append(part2);
        builder.append(part3);
    }

    public static void appendLabel(MaxAdFormat format, StringBuilder builder, String field) {
        builder.append(format.getLabel());
        builder.append(field);
    }

    /**
     * The message text comes from exception, while the separate throwable argument is the one
     * passed on with the tag.
     */
    public static void logException(Exception exception, StringBuilder builder, String tag, Exception throwable) {
        builder.append(exception.getMessage());
        com.mbridge.msdk.foundation.tools.q0.b(tag, builder.toString(), throwable);
    }

    public static void logSecondary(String prefix, com.inmobi.media.r3 value, com.inmobi.media.bm logger, String suffix) {
        logger.c(suffix, new StringBuilder(prefix).append(value).toString());
    }

    public static void logConcat(String prefix, String value, String tag) {
        // Value comes first and prefix is appended after it. String.valueOf turns a null prefix
        // into the text "null".
        zzeh.zzc(tag, value.concat(String.valueOf(prefix)));
    }

    public static void logInfoMessage(String first, String second, String third, String tag) {
        Logger.i(tag, new StringBuilder(first).append(second).append(third).toString());
    }

    /**
     * Each getClass call throws NullPointerException on a null argument. They run from first to
     * fifth, so the first null stops the rest.
     */
    public static void requireNonNulls(String value1, String value2, String value3, String value4, String value5) {
        value1.getClass();
        value2.getClass();
        value3.getClass();
        value4.getClass();
        value5.getClass();
    }

    public static void addPair(String first, String second, ArrayList pairs) {
        pairs.add(new Pair(first, second));
    }

    public static void logError(String message, Throwable throwable, GartelorLogger logger, String tag) {
        GartelorLoggerKt.error(logger, tag, new StringBuilder(message).append(throwable).toString());
    }

    /**
     * The builder is changed in place before logging, so the caller still holds the appended
     * prefix and value afterwards.
     */
    public static void logBuilder(StringBuilder builder, String prefix, int value, String tag) {
        builder.append(prefix);
        builder.append(value);
        zzeh.zzc(tag, builder.toString());
    }

    public static boolean isSameValue(com.bytedance.sdk.component.adexpress.dynamic.agm.cg source, String value) {
        // TextUtils.equals counts two nulls as equal and a null against a non-null as different.
        return TextUtils.equals(source.cvl().wuh(), value);
    }
}
