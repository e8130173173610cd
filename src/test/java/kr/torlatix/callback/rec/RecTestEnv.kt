package kr.torlatix.callback.rec

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor

/** RecDb, the engines and WorkManager are JVM-wide singletons: each test gets its own on its
 *  test's application, and leaves none behind for the next class. */
object RecTestEnv {
    private fun resetDb() =
        RecDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.run { (get(null) as RecDb?)?.close(); set(null, null) }

    fun fresh(ctx: Context): RecDb {
        resetDb()
        val conf = Configuration.Builder().setExecutor { it.run() }.build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, conf, WorkManagerTaskExecutor(conf.taskExecutor), true))
        return RecDb.get(ctx)
    }

    fun done() {
        resetDb()
        RecEngines.setStt(NotInstalledStt)
        RecEngines.summary = NotInstalledSummary
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }
}
