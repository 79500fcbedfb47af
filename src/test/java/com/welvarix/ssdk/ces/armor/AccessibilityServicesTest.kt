/*
 * Checks how AccessibilityServices.getEnabledAccessibilityServices turns the enabled accessibility
 * services into text. A null context gives null. An empty list gives an empty string. Otherwise
 * each service becomes "package#name", and the entries are joined by commas with repeats dropped
 * in first-seen order. The service list is fed in through Robolectric's shadow
 * AccessibilityManager.
 */
package com.welvarix.ssdk.ces.armor

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AccessibilityServicesTest {
    /**
     * Builds a service info whose package and class name come from a ResolveInfo, written by
     * reflection into the private mResolveInfo field.
     */
    private fun service(pkg: String, name: String) = AccessibilityServiceInfo().also {
        val resolve = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = pkg; this.name = name } }
        ReflectionHelpers.setField(it, "mResolveInfo", resolve)
    }

    @Test
    fun listsEnabledServicesOnceEachInFirstSeenOrder() {
        val context: Context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        assertNull(AccessibilityServices.getEnabledAccessibilityServices(null))
        assertEquals("", AccessibilityServices.getEnabledAccessibilityServices(context))

        // The third entry repeats the first, so only two names are expected back, in the order
        // they first appear.
        shadowOf(manager).setEnabledAccessibilityServiceList(
            listOf(service("a.b", "One"), service("c.d", "Two"), service("a.b", "One"))
        )
        assertEquals("a.b#One,c.d#Two", AccessibilityServices.getEnabledAccessibilityServices(context))
    }
}
