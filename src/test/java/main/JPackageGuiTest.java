/*
 * Drives the jpackage GUI through the Swing component tree. Before each test, main opens a fresh
 * window, and the showing JPackageGui frame is stored for that test; after each test, every window
 * is disposed. All component access goes through onEdt, so Swing state is read and changed on the
 * event dispatch thread. Slow actions are awaited by polling the read-only area for a marker text.
 * writeJar and output build a small jar that needs java.sql and run external programs to check
 * what the GUI produced.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that main opens, as a user would: fields are found by the label beside them,
 * buttons by their text, and results are read from the read-only area.
 */
class JPackageGuiTest {

    /**
     * Set anew before each test; the nested test classes use the outer instance's frame.
     */
    private JPackageGui frame;

    @BeforeEach
    void openWindow() throws Exception {
        JPackageGui.main(new String[0]);
        // Frame.getFrames also returns frames that are already disposed, such as those from
        // earlier tests, so only a showing JPackageGui counts; the lookup is polled for up to 10
        // seconds.
        frame = waitFor(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof JPackageGui && f.isShowing())
                .map(f -> (JPackageGui) f).findFirst().orElse(null), 10);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Dialogs left open by a failed test are disposed too, so the next test's searches see
        // only its own windows.
        onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    @Test
    void startOpensTheWindowWithItsEightTabs() throws Exception {
        JTabbedPane tabs = onEdt(() -> find(frame, JTabbedPane.class, t -> true));
        assertEquals("Interface graphique jpackage", frame.getTitle());
        assertEquals(List.of("Options Génériques", "Image Runtime", "Image Application", "Launcher",
                "Options Windows", "Options Linux", "Options macOS", "Options Package"),
                onEdt(() -> Stream.iterate(0, i -> i < tabs.getTabCount(), i -> i + 1).map(tabs::getTitleAt).toList()));
    }

    @Test
    void generateJoinsFilledOptionsInTabOrder() throws Exception {
        // Fields are filled in an order different from the tabs, so the expected text checks that
        // generation follows tab order rather than input order.
        onEdt(() -> {
            ((JComboBox<?>) beside("Type (--type)")).setSelectedItem("deb");
            field("--name").setText("Mon App");
            field("--app-version").setText("1.0");
            field("--input").setText("/tmp/in");
            field("--main-jar").setText("app.jar");
            ((JCheckBox) beside("--win-console")).setSelected(true);
            field("--linux-package-deps").setText("libc6");
            button(frame, "Générer la commande").doClick();
        });
        // Text field values are quoted, the combo value and the selected checkbox appear bare, and
        // every field left empty is omitted.
        assertEquals("jpackage --type deb --app-version \"1.0\" --name \"Mon App\" --input \"/tmp/in\""
                + " --main-jar \"app.jar\" --win-console --linux-package-deps \"libc6\"", area());
    }

    @Nested
    class Executer {
        @Test
        void buildsAnAppImageThatRuns(@TempDir Path tmp) throws Exception {
            Path input = Files.createDirectories(tmp.resolve("input"));
            // Moving the jar keeps Hello.java and Hello.class, which writeJar leaves in tmp, out
            // of the --input folder.
            Files.move(writeJar(tmp), input.resolve("hello.jar"));
            Path dest = tmp.resolve("dest");
            onEdt(() -> {
                field("--input").setText(input.toString());
                field("--main-jar").setText("hello.jar");
                field("--name").setText("Hello");
                field("--dest").setText(dest.toString());
                button(frame, "Exécuter").doClick();
            });
            waitForArea("=== Résultat ===");
            // This path follows the Linux app-image layout: dest, then the name, then bin and the
            // launcher.
            Path launcher = dest.resolve("Hello/bin/Hello");
            assertTrue(Files.isExecutable(launcher), area());
            // The program prints the class name, so this output shows java.sql was bundled into
            // the image's runtime.
            assertEquals("Bonjour java.sql.Date", output(launcher.toString()));
        }

        @Test
        void showsWhyJpackageRefusedTheCommand() throws Exception {
            onEdt(() -> {
                field("--name").setText("Hello");
                button(frame, "Exécuter").doClick();
            });
            waitForArea("=== Résultat ===");
            assertTrue(area().contains("Error:"), area());
        }
    }

    @Nested
    class RuntimeImage {
        @Test
        void linksTheJarsModulesIntoTheRuntimeImageField(@TempDir Path tmp) throws Exception {
            Path jar = writeJar(tmp);
            onEdt(() -> {
                field("--main-jar").setText(jar.toString());
                button(frame, "Générer Runtime Image").doClick();
            });
            waitForArea("Runtime image générée dans");
            Path image = Path.of(onEdt(() -> field("--runtime-image").getText()));
            try {
                // Each line of --list-modules starts with the module name followed by @, so this
                // checks that java.sql was linked.
                assertTrue(output(image.resolve("bin/java").toString(), "--list-modules").contains("java.sql@"));
                onEdt(() -> button(frame, "Générer la commande").doClick());
                assertTrue(area().contains(" --runtime-image \"" + image + "\""), area());
            } finally {
                // Reverse order of the walk puts every path before its parent directory, so each
                // directory is empty by the time it is deleted.
                try (Stream<Path> files = Files.walk(image)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }

        @Test
        void aJarJdepsCannotReadGivesAnErrorAndNoImage(@TempDir Path tmp) throws Exception {
            Path notAJar = Files.writeString(tmp.resolve("texte.jar"), "texte");
            // Two failing cases: a missing file and a file that is not a zip archive.
            for (Path jar : List.of(tmp.resolve("absent.jar"), notAJar)) {
                onEdt(() -> {
                    // Clearing the area keeps the previous iteration's message from ending this
                    // iteration's wait.
                    commandArea().setText("");
                    field("--main-jar").setText(jar.toString());
                    button(frame, "Générer Runtime Image").doClick();
                });
                // The wait ends on a success message as well, so an unexpected success fails the
                // assertion below instead of timing out.
                waitFor(() -> area().contains("Runtime image") || area().contains("Erreur"), 60);
                assertTrue(area().contains("Erreur lors de la génération de la runtime image"), area());
                assertEquals("", onEdt(() -> field("--runtime-image").getText()));
            }
        }

        @Test
        void emptyMainJarShowsTheErrorDialog() throws Exception {
            // The click is posted without waiting for it to finish, so the test thread stays free
            // to find and dispose the dialog even if the click does not return while the dialog is
            // open.
            SwingUtilities.invokeLater(() -> button(frame, "Générer Runtime Image").doClick());
            JDialog dialog = waitFor(() -> showingDialog(d -> "Erreur".equals(d.getTitle())), 10);
            onEdt(dialog::dispose);
        }
    }

    @Test
    void browsePutsTheChosenFolderInTheField(@TempDir Path tmp) throws Exception {
        // The browse button sits in the container placed beside the --input label, together with
        // the text field.
        JButton browse = onEdt(() -> button((Container) beside("--input"), "Parcourir"));
        SwingUtilities.invokeLater(browse::doClick);
        JDialog dialog = waitFor(() -> showingDialog(d -> find(d, JFileChooser.class, c -> true) != null), 10);
        onEdt(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(tmp.toFile());
            // Approving the selection acts as pressing the chooser's confirm button; the field is
            // expected to get the absolute path.
            chooser.approveSelection();
        });
        waitFor(() -> tmp.toAbsolutePath().toString().equals(field("--input").getText()), 10);
    }

    @Test
    void labelsShowTheirOptionDescription() throws Exception {
        assertEquals("Specifies the type of package to be generated. Valid values: app-image, dmg, exe, msi, pkg, rpm, deb.",
                onEdt(() -> label("Type (--type)").getToolTipText()));
        assertEquals("Specifies the path to a runtime image to be used instead of creating one via jlink.",
                onEdt(() -> label("--runtime-image (package)").getToolTipText()));
    }

    /** Compiles a class that needs java.sql and packs it in a jar whose manifest names it. */
    private static Path writeJar(Path dir) throws Exception {
        Path source = Files.writeString(dir.resolve("Hello.java"),
                "public class Hello { public static void main(String[] a) { System.out.println(\"Bonjour \" + java.sql.Date.class.getName()); } }");
        // The system compiler returns 0 on success and writes Hello.class into dir.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        Manifest manifest = new Manifest();
        // Without Manifest-Version the main attributes are not written, and Main-Class would be
        // lost.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Hello");
        Path jar = dir.resolve("hello.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // Hello has no package, so its class goes at the root of the jar.
            out.putNextEntry(new JarEntry("Hello.class"));
            out.write(Files.readAllBytes(dir.resolve("Hello.class")));
        }
        return jar;
    }

    private static String output(String... command) throws Exception {
        // Merging stderr into stdout lets one read collect everything. Reading to the end before
        // waitFor keeps a full pipe from stalling the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String text = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return text;
    }

    private JLabel label(String text) {
        // The label text is the message, so a missing label names itself in the failure.
        return Objects.requireNonNull(find(frame, JLabel.class, l -> text.equals(l.getText())), text);
    }

    /** The component placed right after the label in the tab's grid. */
    private Component beside(String labelText) {
        JLabel label = label(labelText);
        Container parent = label.getParent();
        // Relies on each label being added directly before its control in the same parent. A label
        // that comes last in its parent makes getComponent throw.
        return parent.getComponent(Arrays.asList(parent.getComponents()).indexOf(label) + 1);
    }

    private JTextField field(String labelText) {
        Component c = beside(labelText);
        // A field with a browse button sits in a panel, so the first text field inside that panel
        // is taken.
        return c instanceof JTextField ? (JTextField) c : find((Container) c, JTextField.class, f -> true);
    }

    private static JButton button(Container root, String text) {
        return Objects.requireNonNull(find(root, JButton.class, b -> text.equals(b.getText())), text);
    }

    private JTextArea commandArea() {
        // The first non-editable text area in the tree is taken as the output area.
        return find(frame, JTextArea.class, a -> !a.isEditable());
    }

    private String area() throws Exception {
        return onEdt(() -> commandArea().getText());
    }

    private void waitForArea(String text) throws Exception {
        waitFor(() -> area().contains(text), 300);
    }

    private static JDialog showingDialog(Predicate<JDialog> test) {
        return Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).map(w -> (JDialog) w)
                .filter(test).findFirst().orElse(null);
    }

    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // Depth first in component order: each child is tested, then searched inside, before its
        // next sibling, so the first match in that order wins.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        // Called from the event dispatch thread, the task runs directly; posting it and waiting
        // would block that thread on itself.
        if (SwingUtilities.isEventDispatchThread())
            return task.call();
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        // A failure inside the task reaches the caller wrapped in an ExecutionException; a task
        // still unfinished after 30 seconds gives a TimeoutException.
        return future.get(30, TimeUnit.SECONDS);
    }

    private static void onEdt(Runnable task) throws Exception {
        // The wrapped callable returns null, so this overload gives no value.
        onEdt(Executors.callable(task));
    }

    /** Polls on the event dispatch thread until the probe gives a value other than null or false. */
    private static <T> T waitFor(Callable<T> probe, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            T value = onEdt(probe);
            // Boolean probes end on true; object probes end on any non-null value, which is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            // Checks every 100 ms, so a 10 second limit gives about 100 probes.
            Thread.sleep(100);
        }
        // fail always throws; its generic return type only lets this line compile as a return.
        return fail("nothing after " + seconds + " s");
    }
}
