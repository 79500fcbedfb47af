/*
 * Writes serialized session events as UTF-8 files under a FileStore and trims each session's event
 * directory to a limit read from settingsProvider. persistEvent names each file from a shared
 * counter, writes it, then deletes files from the front of the list sorted by FileAgeComparator(5)
 * until the limit holds. listPendingFiles and listSessionIdsDescending read back what is on disk,
 * and the static helpers do the raw reading, writing and deleting.
 */
package unnamed;

import android.util.Log;

import com.google.firebase.crashlytics.internal.common.CrashlyticsAppQualitySessionsSubscriber;
import com.google.firebase.crashlytics.internal.persistence.FileStore;
import com.google.firebase.crashlytics.internal.settings.SettingsProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class PersistedEventStore {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static final int MAX_EVENTS_PER_SESSION = 15;

    public static final EventSerializer EVENT_SERIALIZER = new EventSerializer();

    public static final FileAgeComparator FILE_AGE_COMPARATOR = new FileAgeComparator(4);

    public static final FileFilter FILE_FILTER = new FileFilter(2);

    public final FileStore fileStore;

    public final SettingsProvider settingsProvider;

    public final CrashlyticsAppQualitySessionsSubscriber appQualitySubscriber;

    /**
     * getAndIncrement gives each persistEvent call on this instance a distinct number, even across
     * threads; it starts at 0 on every new store.
     */
    public final AtomicInteger eventCounter = new AtomicInteger(0);

    public PersistedEventStore(FileStore fileStore, SettingsProvider settingsProvider, CrashlyticsAppQualitySessionsSubscriber appQualitySubscriber) {
        this.fileStore = fileStore;
        this.settingsProvider = settingsProvider;
        this.appQualitySubscriber = appQualitySubscriber;
    }

    public static void deleteAll(List<File> files) {
        Iterator<File> iterator = files.iterator();
        while (iterator.hasNext()) {
            iterator.next().delete();
        }
    }

    /**
     * Reads in 8 KB chunks until read returns a non-positive count, then decodes all bytes as
     * UTF-8 at once, so multibyte characters split across chunks still decode whole.
     */
    public static String readFileToString(File file) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (FileInputStream fileIn = new FileInputStream(file)) {
            while (true) {
                int bytesRead = fileIn.read(buffer);
                if (bytesRead <= 0) {
                    break;
                }
                output.write(buffer, 0, bytesRead);
            }
            String decodeString = new String(output.toByteArray(), UTF8);
            return decodeString;
        }
    }

    /**
     * Overwrites any existing file, and try-with-resources closes the writer and its stream even
     * if write throws.
     */
    public static void writeStringToFile(File file, String input) throws IOException {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), UTF8)) {
            outputStreamWriter.write(input);
        }
    }

    /**
     * Files from fileStore.f and fileStore.g are merged and sorted together, then fileStore.e
     * files are sorted separately and appended, so the e files always come last however the
     * comparator would rank them.
     */
    public final ArrayList listPendingFiles() {
        ArrayList<File> resultFiles = new ArrayList<File>();
        FileStore fileStore = this.fileStore;
        File filesDir = fileStore.f;
        List files = FileStore.f(filesDir.listFiles());
        resultFiles.addAll(files);
        File filesDir2 = fileStore.g;
        List files2 = FileStore.f(filesDir2.listFiles());
        resultFiles.addAll(files2);
        FileAgeComparator fileAgeComparator = FILE_AGE_COMPARATOR;
        Collections.sort(resultFiles, fileAgeComparator);
        File sessionsDir = fileStore.e;
        List sessionFiles = FileStore.f(sessionsDir.listFiles());
        Collections.sort(sessionFiles, fileAgeComparator);
        resultFiles.addAll(sessionFiles);
        return resultFiles;
    }

    /**
     * Returns entry names, not File objects, in descending string order, so duplicates collapse
     * and names b, a, c come back as c, b, a.
     */
    public final NavigableSet listSessionIdsDescending() {
        FileStore fileStore = this.fileStore;
        File eventsDir = fileStore.d;
        List eventFiles = FileStore.f(eventsDir.list());
        TreeSet treeSet = new TreeSet(eventFiles);
        return treeSet.descendingSet();
    }

    public final void persistEvent(SessionEvent event, String sessionId, boolean isForceSave) {
        FileStore fileStore = this.fileStore;
        int maxSessionEventNumber = this.settingsProvider.a().a.a;
        EVENT_SERIALIZER.getClass();
        String eventString = EventSerializer.ENCODER.serialize(event);
        Object[] countString = new Object[1];
        // With counter value 7 the number part is 0000000007; ten-digit zero padding fits any
        // non-negative int, so string order matches numeric order.
        int i = this.eventCounter.getAndIncrement();
        countString[0] = Integer.valueOf(i);
        String cleanEventName = "event";
        String suffix = isForceSave ? "_" : "";
        String str = StringFormatter.format(cleanEventName, String.format(Locale.US, "%010d", countString), suffix);
        // An IOException is only logged, and trimming below still runs.
        try {
            File eventFile = fileStore.c(sessionId, str);
            writeStringToFile(eventFile, eventString);
        } catch (IOException ioException) {
            Log.w("FirebaseCrashlytics", "Could not persist event for session " + sessionId, ioException);
        }
        FileFilter fileFilter = new FileFilter(3);
        fileStore.getClass();
        File eventDir = new File(fileStore.d, sessionId);
        // mkdirs guarantees a directory for listFiles, which returns null for a missing one.
        eventDir.mkdirs();
        File[] files = eventDir.listFiles(fileFilter);
        List eventFiles = FileStore.f(files);
        FileAgeComparator fileAgeComparator = new FileAgeComparator(5);
        Collections.sort(eventFiles, fileAgeComparator);
        // Delete event files until no more than the configured number remain.
        int eventCount = eventFiles.size();
        Iterator<File> iterator = eventFiles.iterator();
        while (iterator.hasNext()) {
            // The count is checked before each removal: 18 files with a limit of 15 deletes the
            // first 3 in sorted order, then returns, and 15 or fewer deletes nothing.
            if (eventCount <= maxSessionEventNumber) {
                return;
            }
            File file = iterator.next();
            FileStore.e(file);
            eventCount += -1;
        }
    }
}
