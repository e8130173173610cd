package kr.torlatix.callback

import java.nio.file.spi.FileSystemProvider
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Surefire's run listener (pom.xml): loads the JVM's installed file-system providers once, outside any
 * Robolectric sandbox, before the first test. Robolectric's first sandbox copies its fonts through
 * FileSystems.newFileSystem; loaded there, with the sandbox as context class loader, sshd-sftp's provider
 * (StorageTest's SFTP server) fails to construct and the native runtime is never loaded.
 */
class InstalledProviders : RunListener() {
    override fun testRunStarted(description: Description?) {
        FileSystemProvider.installedProviders()
    }
}
