// Stand-in for androidx.datastore (served only as an AAR): where a preferences DataStore keeps
// its file.
package androidx.datastore.preferences

import android.content.Context
import java.io.File

fun Context.preferencesDataStoreFile(name: String): File =
    File(applicationContext.filesDir, "datastore/$name.preferences_pb")
