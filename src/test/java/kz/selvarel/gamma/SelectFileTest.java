/*
 * Drives CryptoUtil.selectFile's modal key-file chooser from a helper thread and checks its title,
 * filter, preselection and returned path. While the test thread is blocked in selectFile, the
 * helper polls the open windows for a showing JDialog with a JFileChooser, runs a check on it and
 * then hands an action to the event thread; a failed check cancels the dialog so selectFile
 * returns. The helper's failure is kept in an AtomicReference and rethrown after join. One test
 * checks KeyFileFilter directly, without a dialog.
 */
package kz.selvarel.gamma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import kz.selvarel.KeyFileFilter;

/**
 * SEPARATE_THREAD lets the timeout fail a test whose dialog never closes instead of hanging the
 * run.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SelectFileTest {

    @TempDir
    File dir;

    /**
     * Runs selectFile while a helper thread waits for its dialog, checks it, then acts on the
     * chooser on the EDT; a failed check cancels the dialog and is rethrown here.
     */
    private String select(String currentFile, Consumer<JFileChooser> check, Consumer<JFileChooser> act)
            throws Throwable {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread helper = new Thread(() -> {
            try {
                // 30 seconds of polling stays under the 60-second class timeout.
                long deadline = System.currentTimeMillis() + 30000;
                while (System.currentTimeMillis() < deadline) {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            for (Component c : ((JDialog) window).getContentPane().getComponents()) {
                                if (c instanceof JFileChooser) {
                                    JFileChooser chooser = (JFileChooser) c;
                                    try {
                                        check.accept(chooser);
                                        // Swing components are driven on the event thread; the
                                        // action runs only after the check passed.
                                        SwingUtilities.invokeLater(() -> act.accept(chooser));
                                    } catch (Throwable t) {
                                        failure.set(t);
                                        // Closing the dialog lets selectFile return so join does
                                        // not wait forever.
                                        SwingUtilities.invokeLater(chooser::cancelSelection);
                                    }
                                    // Only the first chooser found is handled.
                                    return;
                                }
                            }
                        }
                    }
                    // Polls every 50 ms until the dialog appears.
                    Thread.sleep(50);
                }
                failure.set(new AssertionError("no file chooser dialog"));
            } catch (InterruptedException e) {
                failure.set(e);
            }
        });
        helper.start();
        // Returns only once the helper has approved or cancelled the dialog.
        String result = CryptoUtil.getInstance().selectFile("p12,pfx", "Ключи", currentFile);
        // Joining ensures any failure the helper recorded is seen before it is checked.
        helper.join();
        if (failure.get() != null) {
            throw failure.get();
        }
        return result;
    }

    private File file(String name) throws Exception {
        // createFile throws if the name already exists, so each name is used once per test.
        return Files.createFile(dir.toPath().resolve(name)).toFile();
    }

    @Test
    void returnsCanonicalPathOfKeyFileChosenInLocalizedDialog() throws Throwable {
        File key = file("key.p12");
        File text = file("a.txt");
        String result = select(null, chooser -> {
            JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(chooser);
            assertEquals("Выбор файла ключа", dialog.getTitle());
            assertEquals("Ключи", chooser.getFileFilter().getDescription());
            // The .txt file must be hidden by the filter.
            assertFalse(chooser.accept(text));
        }, chooser -> {
            chooser.setSelectedFile(key);
            chooser.approveSelection();
        });
        // The canonical path is expected, which may differ from the absolute path if the temporary
        // folder sits behind a symbolic link.
        assertEquals(key.getCanonicalPath(), result);
    }

    @Test
    void filterAcceptsFoldersAndKeyFilesWhateverTheCase() {
        KeyFileFilter filter = new KeyFileFilter(new String[] {"p12", "pfx"}, "Ключи");
        // Folders are accepted so the user can still move between them.
        assertTrue(filter.accept(dir));
        // The extension match ignores case: "A.P12" passes for "p12".
        assertTrue(filter.accept(new File(dir, "A.P12")));
        assertFalse(filter.accept(new File(dir, "a.txt")));
    }

    @Test
    void preselectsExistingCurrentFileGivenByAbsolutePath() throws Throwable {
        File key = file("key.pfx");
        String result = select(key.getAbsolutePath(),
                chooser -> assertEquals(key.getAbsoluteFile(), chooser.getSelectedFile()),
                JFileChooser::approveSelection);
        assertEquals(key.getCanonicalPath(), result);
    }

    @Test
    void cancelGivesNoFileSelectedError() throws Throwable {
        // Cancelling yields a bracketed error string, not null.
        assertEquals("[ERROR: Файл ключа не выбран!]",
                select(null, chooser -> { }, JFileChooser::cancelSelection));
    }
}
