// Stands in for Android running the IntentServices the app starts (PrinterService carries every
// command and print job to the printer): Robolectric records Context.startService intents but runs
// no service, so a test or run calls this to let them run, in the order they were started.
package stub.host

import android.app.Application
import android.app.IntentService
import android.content.Context
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object StartedServices {

    /**
     * Runs every started IntentService intent recorded so far (and those they start in turn):
     * onCreate, onHandleIntent on the calling thread, onDestroy, as Android does for one intent.
     * Intents for other services stay recorded. Returns how many intents ran.
     */
    @JvmStatic
    fun runIntentServices(context: Context): Int {
        val app = (context.applicationContext ?: context) as Application
        val shadow = shadowOf(app)
        val others = ArrayList<Intent>()
        var ran = 0
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val cls = intent.component?.className?.let {
                try {
                    Class.forName(it, true, app.classLoader)
                } catch (e: ClassNotFoundException) {
                    null
                }
            }
            if (cls != null && IntentService::class.java.isAssignableFrom(cls)) {
                // Unlike Android, which handles it on the service's worker thread, this runs
                // onHandleIntent on the calling thread and gives each intent a fresh instance.
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildIntentService(cls as Class<IntentService>, intent)
                    .create().handleIntent().destroy()
                ran++
            } else {
                others.add(intent)
            }
        }
        others.forEach { app.startService(it) }
        return ran
    }
}
