/*
 * Builds a Swing window that gathers jpackage options on eight tabs and turns them into one
 * jpackage command line. The tab builders, called from the constructor, create and store every
 * input component in a field. generateCommand reads all of those fields each time a button is
 * pressed, so the tabs must exist before any button can fire. The Run button sends the resulting
 * string through a shell on a worker thread. The launcher tab's button runs jdeps and then jlink
 * on the chosen jar and writes the new image path into the runtime-image field. Both workers
 * report back by appending to the shared command area through SwingUtilities.invokeLater.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Interface graphique pour l'outil en ligne de commande jpackage.
 * Ce code génère la commande jpackage en fonction des options sélectionnées par l'utilisateur,
 * et peut l'exécuter et générer des runtime images (runtime image).
 */
public class JPackageGui extends JFrame {

    // Map associant les options de jpackage à une brève description
    private static final Map<String, String> TOOLTIP_MAP = new HashMap<>();
    static {
        // Keys must be the exact option text that extractOption pulls out of a row label; a label
        // with no matching key gets no tooltip. For example, "Type (--type)" yields "--type".
        // "--runtime-image (package)" yields "--runtime-image", so both runtime-image rows show
        // the same tooltip.
        TOOLTIP_MAP.put("--type", "Specifies the type of package to be generated. Valid values: app-image, dmg, exe, msi, pkg, rpm, deb.");
        TOOLTIP_MAP.put("--app-version", "Specifies the version of the application.");
        TOOLTIP_MAP.put("--copyright", "Specifies the copyright information for the package.");
        TOOLTIP_MAP.put("--description", "Specifies the description of the application.");
        TOOLTIP_MAP.put("--icon", "Specifies the path to the icon file to be used for the package.");
        TOOLTIP_MAP.put("--name", "Specifies the name of the application.");
        TOOLTIP_MAP.put("--dest", "Specifies the destination directory where the package will be generated.");
        TOOLTIP_MAP.put("--temp", "Specifies the temporary directory used during package creation.");
        TOOLTIP_MAP.put("--vendor", "Specifies the vendor of the application.");
        TOOLTIP_MAP.put("--verbose", "Enables verbose output for package creation.");
        TOOLTIP_MAP.put("--add-modules", "Specifies additional modules to be added to the runtime image.");
        TOOLTIP_MAP.put("--module-path", "Specifies the module path to use when creating the runtime image.");
        TOOLTIP_MAP.put("--jlink-options", "Specifies additional options to be passed to jlink when creating the runtime image.");
        TOOLTIP_MAP.put("--runtime-image", "Specifies the path to a runtime image to be used instead of creating one via jlink.");
        TOOLTIP_MAP.put("--input", "Specifies the directory containing the application files.");
        TOOLTIP_MAP.put("--app-content", "Specifies additional content to be added to the application image.");
        TOOLTIP_MAP.put("--add-launcher", "Specifies a launcher to be added to the package.");
        TOOLTIP_MAP.put("--arguments", "Specifies the default arguments to be passed to the application launcher.");
        TOOLTIP_MAP.put("--java-options", "Specifies the default Java options to be passed to the application launcher.");
        TOOLTIP_MAP.put("--main-class", "Specifies the main class of the application.");
        TOOLTIP_MAP.put("--main-jar", "Specifies the main jar file of the application.");
        TOOLTIP_MAP.put("--module", "Specifies the main module of the application (if using a modular application).");
        TOOLTIP_MAP.put("--win-console", "Specifies that a console window should be associated with the application on Windows.");
        TOOLTIP_MAP.put("--win-dir-chooser", "Specifies that a directory chooser should be available when launching the application on Windows.");
        TOOLTIP_MAP.put("--win-help-url", "Specifies the URL for the Windows help file.");
        TOOLTIP_MAP.put("--win-menu", "Specifies that a start menu shortcut should be created on Windows.");
        TOOLTIP_MAP.put("--win-menu-group", "Specifies the group in the start menu for the application.");
        TOOLTIP_MAP.put("--win-per-user-install", "Specifies that the package should be installed per user rather than system-wide on Windows.");
        TOOLTIP_MAP.put("--win-shortcut", "Specifies that a desktop shortcut should be created on Windows.");
        TOOLTIP_MAP.put("--win-shortcut-prompt", "Specifies that the user should be prompted for confirmation before creating a shortcut on Windows.");
        TOOLTIP_MAP.put("--win-update-url", "Specifies the URL to check for updates on Windows.");
        TOOLTIP_MAP.put("--win-upgrade-uuid", "Specifies the upgrade UUID for the package on Windows.");
        TOOLTIP_MAP.put("--linux-package-name", "Specifies the package name for Linux distributions.");
        TOOLTIP_MAP.put("--linux-deb-maintainer", "Specifies the maintainer for a Debian package.");
        TOOLTIP_MAP.put("--linux-menu-group", "Specifies the menu group for the application in Linux distributions.");
        TOOLTIP_MAP.put("--linux-package-deps", "Specifies the packages or capabilities required by the application on Linux.");
        TOOLTIP_MAP.put("--linux-rpm-license-type", "Specifies the license type for an RPM package.");
        TOOLTIP_MAP.put("--linux-app-release", "Specifies the application release number for Linux packages.");
        TOOLTIP_MAP.put("--linux-app-category", "Specifies the application category for Linux packages.");
        TOOLTIP_MAP.put("--linux-shortcut", "Specifies that a desktop shortcut should be created for Linux.");
        TOOLTIP_MAP.put("--mac-package-identifier", "Specifies the package identifier for macOS.");
        TOOLTIP_MAP.put("--mac-package-name", "Specifies the package name for macOS.");
        TOOLTIP_MAP.put("--mac-package-signing-prefix", "Specifies the signing prefix for the package on macOS.");
        TOOLTIP_MAP.put("--mac-sign", "Specifies that the package should be signed on macOS.");
        TOOLTIP_MAP.put("--mac-signing-keychain", "Specifies the keychain to use for signing the package on macOS.");
        TOOLTIP_MAP.put("--mac-signing-key-user-name", "Specifies the user name for the signing key on macOS.");
        TOOLTIP_MAP.put("--mac-app-store", "Specifies that the package should be prepared for the Mac App Store.");
        TOOLTIP_MAP.put("--mac-entitlements", "Specifies the entitlements file for signing the package on macOS.");
        TOOLTIP_MAP.put("--mac-app-category", "Specifies the application category for macOS packages.");
        TOOLTIP_MAP.put("--mac-dmg-content", "Specifies the DMG content layout for macOS packages.");
        TOOLTIP_MAP.put("--about-url", "Specifies the URL for the application's About dialog.");
        TOOLTIP_MAP.put("--app-image", "Specifies the path to an application image to be included in the package.");
        TOOLTIP_MAP.put("--file-associations", "Specifies file associations for the application.");
        TOOLTIP_MAP.put("--install-dir", "Specifies the installation directory for the application.");
        TOOLTIP_MAP.put("--license-file", "Specifies the path to the license file to be included in the package.");
        TOOLTIP_MAP.put("--resource-dir", "Specifies the resource directory to be included in the package.");
        TOOLTIP_MAP.put("--launcher-as-service", "Specifies that the launcher should be installed as a service.");
    }

    /**
     * Shared output area. The Generate button replaces its whole text, while both worker threads
     * only append to it through invokeLater, so results pile up below the last generated command.
     */
    private final JTextArea commandArea;
    /**
     * A single chooser serves every Browse button. chooseFile and chooseDirectory reset its
     * selection mode before each dialog, and it keeps the last visited directory from one use to
     * the next.
     */
    private final JFileChooser fileChooser = new JFileChooser();

    // Composants Swing
    private JComboBox<String> typeChoice;
    /**
     * Each text field below maps to one option in generateCommand and is emitted only when its
     * text is non-empty. These fields are assigned by the tab builders rather than the constructor
     * body, which is why they are not final.
     */
    private JTextField appVersionField, copyrightField, descriptionField, iconField;
    private JTextField nameField, destField, tempField, vendorField;
    private JCheckBox verboseCheck;

    /**
     * runtimeImageField is filled either by its Browse button or by generateRuntimeImageFromJar
     * after jlink succeeds.
     */
    private JTextField addModulesField, modulePathField, jlinkOptionsField, runtimeImageField;
    private JTextField inputField;
    /**
     * The whole text of this multi-line area, line breaks included, becomes a single quoted
     * --app-content value.
     */
    private JTextArea appContentArea;
    private JTextField addLauncherField, argumentsField, javaOptionsField, mainClassField, mainJarField, moduleField;

    private JCheckBox winConsoleCheck, winDirChooserCheck, winMenuCheck, winPerUserInstallCheck, winShortcutCheck, winShortcutPromptCheck;
    private JTextField winHelpUrlField, winMenuGroupField, winUpdateUrlField, winUpgradeUuidField;

    private JTextField linuxPackageNameField, linuxDebMaintainerField, linuxMenuGroupField;
    private JTextField linuxPackageDepsField;
    private JTextField linuxRpmLicenseTypeField, linuxAppReleaseField, linuxAppCategoryField;
    private JCheckBox linuxShortcutCheck;

    private JTextField macPackageIdentifierField, macPackageNameField, macPackageSigningPrefixField;
    private JCheckBox macSignCheck;
    private JTextField macSigningKeychainField, macSigningKeyUserNameField;
    private JCheckBox macAppStoreCheck;
    private JTextField macEntitlementsField, macAppCategoryField, macDmgContentField;

    /**
     * pkgRuntimeImageField is read independently of runtimeImageField, and it also emits a
     * --runtime-image option when filled.
     */
    private JTextField aboutUrlField, appImageField, fileAssociationsField, installDirField, licenseFileField, resourceDirField, pkgRuntimeImageField;
    private JCheckBox launcherAsServiceCheck;

    /**
     * The frame is built on the event dispatch thread. The constructor ends with setVisible, so
     * nothing else is needed to show it.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(JPackageGui::new);
    }

    public JPackageGui() {
        super("Interface graphique jpackage");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // Each create method assigns the fields for its tab as a side effect. All of them run
        // here, before the buttons are wired, because generateCommand dereferences every field
        // without null checks.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Options Génériques", createGenericTab());
        tabbedPane.addTab("Image Runtime", createRuntimeTab());
        tabbedPane.addTab("Image Application", createAppImageTab());
        tabbedPane.addTab("Launcher", createLauncherTab());
        tabbedPane.addTab("Options Windows", createWindowsTab());
        tabbedPane.addTab("Options Linux", createLinuxTab());
        tabbedPane.addTab("Options macOS", createMacOSTab());
        tabbedPane.addTab("Options Package", createPackageTab());

        JButton generateButton = new JButton("Générer la commande");
        JButton runButton = new JButton("Exécuter");
        // commandArea is final and created only after the tabs, so the listeners below are the
        // first code that can touch it.
        commandArea = new JTextArea(6, 80);
        commandArea.setEditable(false);

        JPanel bottomPanel = new JPanel(new BorderLayout(5, 5));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        buttonPanel.add(generateButton);
        buttonPanel.add(runButton);

        bottomPanel.add(new JScrollPane(commandArea), BorderLayout.CENTER);
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
        bottomPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        add(tabbedPane, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);

        // Generate only displays the command and replaces whatever the area held before.
        generateButton.addActionListener(e -> commandArea.setText(generateCommand()));
        // The command string is built here on the event thread, where reading the Swing fields
        // belongs. Only the finished string goes to a new thread, so waiting on the external
        // process does not freeze the window.
        runButton.addActionListener(e -> {
            String cmd = generateCommand();
            new Thread(() -> executeCommand(cmd)).start();
        });

        setSize(900, 700);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    // --- Création des onglets graphiques ---
    private JPanel createGenericTab() {
        // row advances with row++ after each addition. The last row of each tab uses plain row
        // because nothing follows it.
        JPanel panel = createGridPanel();
        int row = 0;
        // The combo box is not editable and starts on app-image, so one of these seven values is
        // always selected and generateCommand always emits --type.
        typeChoice = new JComboBox<>(new String[]{"app-image", "exe", "msi", "rpm", "deb", "pkg", "dmg"});
        typeChoice.setSelectedItem("app-image");
        addToGrid(panel, row++, "Type (--type)", typeChoice);
        appVersionField = new JTextField(20);
        addToGrid(panel, row++, "--app-version", appVersionField);
        copyrightField = new JTextField(20);
        addToGrid(panel, row++, "--copyright", copyrightField);
        descriptionField = new JTextField(20);
        addToGrid(panel, row++, "--description", descriptionField);
        iconField = new JTextField(20);
        // Browse stores the absolute path of the chosen file. Cancelling returns null, which
        // leaves the field unchanged.
        JButton iconBrowse = new JButton("Parcourir");
        iconBrowse.addActionListener(e -> {
            File f = chooseFile();
            if (f != null)
                iconField.setText(f.getAbsolutePath());
        });
        addToGrid(panel, row++, "--icon", createHBox(iconField, iconBrowse));
        nameField = new JTextField(20);
        addToGrid(panel, row++, "--name", nameField);
        destField = new JTextField(20);
        // Directory-only mode, so the dialog cannot return a plain file for --dest.
        JButton destBrowse = new JButton("Parcourir");
        destBrowse.addActionListener(e -> {
            File d = chooseDirectory();
            if (d != null)
                destField.setText(d.getAbsolutePath());
        });
        addToGrid(panel, row++, "--dest", createHBox(destField, destBrowse));
        tempField = new JTextField(20);
        JButton tempBrowse = new JButton("Parcourir");
        tempBrowse.addActionListener(e -> {
            File d = chooseDirectory();
            if (d != null)
                tempField.setText(d.getAbsolutePath());
        });
        addToGrid(panel, row++, "--temp", createHBox(tempField, tempBrowse));
        vendorField = new JTextField(20);
        addToGrid(panel, row++, "--vendor", vendorField);
        verboseCheck = new JCheckBox("Verbose");
        addToGrid(panel, row++, "--verbose", verboseCheck);
        return panel;
    }

    /**
     * Fills the fields read by the jlink-related options. Of these, only runtimeImageField gets a
     * Browse button.
     */
    private JPanel createRuntimeTab() {
        JPanel panel = createGridPanel();
        int row = 0;
        addModulesField = new JTextField(20);
        addToGrid(panel, row++, "--add-modules", addModulesField);
        modulePathField = new JTextField(20);
        addToGrid(panel, row++, "--module-path", modulePathField);
        jlinkOptionsField = new JTextField(20);
        addToGrid(panel, row++, "--jlink-options", jlinkOptionsField);
        runtimeImageField = new JTextField(20);
        JButton runtimeImageBrowse = new JButton("Parcourir");
        runtimeImageBrowse.addActionListener(e -> {
            File d = chooseDirectory();
            if (d != null)
                runtimeImageField.setText(d.getAbsolutePath());
        });
        // The last row keeps its index because no further row follows.
        addToGrid(panel, row, "--runtime-image", createHBox(runtimeImageField, runtimeImageBrowse));
        return panel;
    }

    private JPanel createAppImageTab() {
        JPanel panel = createGridPanel();
        int row = 0;
        inputField = new JTextField(20);
        JButton inputBrowse = new JButton("Parcourir");
        inputBrowse.addActionListener(e -> {
            File d = chooseDirectory();
            if (d != null)
                inputField.setText(d.getAbsolutePath());
        });
        addToGrid(panel, row++, "--input", createHBox(inputField, inputBrowse));
        // The area is three rows tall and wrapped in a scroll pane so longer lists of content
        // entries can be entered.
        appContentArea = new JTextArea(3, 20);
        addToGrid(panel, row, "--app-content", new JScrollPane(appContentArea));
        return panel;
    }

    /**
     * The main jar field has no Browse button. It shares its row with the button that builds a
     * runtime image from the jar path typed there.
     */
    private JPanel createLauncherTab() {
        JPanel panel = createGridPanel();
        int row = 0;
        addLauncherField = new JTextField(20);
        addToGrid(panel, row++, "--add-launcher", addLauncherField);
        argumentsField = new JTextField(20);
        addToGrid(panel, row++, "--arguments", argumentsField);
        javaOptionsField = new JTextField(20);
        addToGrid(panel, row++, "--java-options", javaOptionsField);
        mainClassField = new JTextField(20);
        addToGrid(panel, row++, "--main-class", mainClassField);
        mainJarField = new JTextField(20);
        JButton generateRuntimeImageButton = new JButton("Générer Runtime Image");
        // An empty field shows an error instead of starting a thread. Any non-empty text is handed
        // to the worker thread as is, and a path that does not exist is reported there.
        generateRuntimeImageButton.addActionListener(e -> {
            if (!mainJarField.getText().isEmpty()) {
                new Thread(() -> generateRuntimeImageFromJar(mainJarField.getText())).start();
            } else {
                JOptionPane.showMessageDialog(this, "Veuillez sélectionner un jar dans le champ --main-jar.", "Erreur", JOptionPane.ERROR_MESSAGE);
            }
        });
        // moduleField is created before the main jar row is added, but it appears after that row
        // because GridBag placement follows the row index, not creation order.
        moduleField = new JTextField(20);
        JPanel mainJarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        mainJarPanel.add(mainJarField);
        mainJarPanel.add(generateRuntimeImageButton);
        addToGrid(panel, row++, "--main-jar", mainJarPanel);
        addToGrid(panel, row, "--module", moduleField);
        return panel;
    }

    /**
     * The check boxes emit bare flags. The text fields emit the flag followed by the quoted value,
     * and only when that value is non-empty.
     */
    private JPanel createWindowsTab() {
        JPanel panel = createGridPanel();
        int row = 0;
        winConsoleCheck = new JCheckBox("win-console");
        addToGrid(panel, row++, "--win-console", winConsoleCheck);
        winDirChooserCheck = new JCheckBox("win-dir-chooser");
        addToGrid(panel, row++, "--win-dir-chooser", winDirChooserCheck);
        winHelpUrlField = new JTextField(20);
        addToGrid(panel, row++, "--win-help-url", winHelpUrlField);
        winMenuCheck = new JCheckBox("win-menu");
        addToGrid(panel, row++, "--win-menu", winMenuCheck);
        winMenuGroupField = new JTextField(20);
        addToGrid(panel, row++, "--win-menu-group", winMenuGroupField);
        winPerUserInstallCheck = new JCheckBox("win-per-user-install");
        addToGrid(panel, row++, "--win-per-user-install", winPerUserInstallCheck);
        winShortcutCheck = new JCheckBox("win-shortcut");
        addToGrid(panel, row++, "--win-shortcut", winShortcutCheck);
        winShortcutPromptCheck = new JCheckBox("win-shortcut-prompt");
        addToGrid(panel, row++, "--win-shortcut-prompt", winShortcutPromptCheck);
        winUpdateUrlField = new JTextField(20);
        addToGrid(panel, row++, "--win-update-url", winUpdateUrlField);
        winUpgradeUuidField = new JTextField(20);
        addToGrid(panel, row, "--win-upgrade-uuid", winUpgradeUuidField);
        return panel;
    }

    /**
     * Holds only Linux options. They are emitted whatever the selected --type is, as long as they
     * are filled in.
     */
    private JPanel createLinuxTab() {
        JPanel panel = createGridPanel();
        int row = 0;
        linuxPackageNameField = new JTextField(20);
        addToGrid(panel, row++, "--linux-package-name", linuxPackageNameField);
        linuxDebMaintainerField = new JTextField(20);
        addToGrid(panel, row++, "--linux-deb-maintainer", linuxDebMaintainerField);
        linuxMenuGroupField = new JTextField(20);
        addToGrid(panel, row++, "--linux-menu-group", linuxMenuGroupField);
        linuxPackageDepsField = new JTextField(20);
        addToGrid(panel, row++, "--linux-package-deps", linuxPackageDepsField);
        linuxRpmLicenseTypeField = new JTextField(20);
        addToGrid(panel, row++, "--linux-rpm-license-type", linuxRpmLicenseTypeField);
        linuxAppReleaseField = new JTextField(20);
        addToGrid(panel, row++, "--linux-app-release", linuxAppReleaseField);
        linuxAppCategoryField = new JTextField(20);
        addToGrid(panel, row++, "--linux-app-category", linuxAppCategoryField);
        linuxShortcutCheck = new JCheckBox("linux-shortcut");
        addToGrid(panel, row, "--linux-shortcut", linuxShortcutCheck);
        return panel;
    }

    /**
     * The mac-sign and mac-app-store check boxes add bare flags. The other fields carry quoted
     * values.
     */
    private JPanel createMacOSTab() {
        JPanel panel = createGridPanel();
        int row = 0;
        macPackageIdentifierField = new JTextField(20);
        addToGrid(panel, row++, "--mac-package-identifier", macPackageIdentifierField);
        macPackageNameField = new JTextField(20);
        addToGrid(panel, row++, "--mac-package-name", macPackageNameField);
        macPackageSigningPrefixField = new JTextField(20);
        addToGrid(panel, row++, "--mac-package-signing-prefix", macPackageSigningPrefixField);
        macSignCheck = new JCheckBox("mac-sign");
        addToGrid(panel, row++, "--mac-sign", macSignCheck);
        macSigningKeychainField = new JTextField(20);
        addToGrid(panel, row++, "--mac-signing-keychain", macSigningKeychainField);
        macSigningKeyUserNameField = new JTextField(20);
        addToGrid(panel, row++, "--mac-signing-key-user-name", macSigningKeyUserNameField);
        macAppStoreCheck = new JCheckBox("mac-app-store");
        addToGrid(panel, row++, "--mac-app-store", macAppStoreCheck);
        macEntitlementsField = new JTextField(20);
        addToGrid(panel, row++, "--mac-entitlements", macEntitlementsField);
        macAppCategoryField = new JTextField(20);
        addToGrid(panel, row++, "--mac-app-category", macAppCategoryField);
        macDmgContentField = new JTextField(20);
        addToGrid(panel, row, "--mac-dmg-content", macDmgContentField);
        return panel;
    }

    /**
     * The label "--runtime-image (package)" keeps the extra text for display only, because
     * extractOption stops at the space and still finds the --runtime-image tooltip.
     */
    private JPanel createPackageTab() {
        JPanel panel = createGridPanel();
        int row = 0;
        aboutUrlField = new JTextField(20);
        addToGrid(panel, row++, "--about-url", aboutUrlField);
        appImageField = new JTextField(20);
        JButton appImageBrowse = new JButton("Parcourir");
        appImageBrowse.addActionListener(e -> {
            File d = chooseDirectory();
            if (d != null)
                appImageField.setText(d.getAbsolutePath());
        });
        addToGrid(panel, row++, "--app-image", createHBox(appImageField, appImageBrowse));
        fileAssociationsField = new JTextField(20);
        addToGrid(panel, row++, "--file-associations", fileAssociationsField);
        installDirField = new JTextField(20);
        addToGrid(panel, row++, "--install-dir", installDirField);
        licenseFileField = new JTextField(20);
        JButton licenseFileBrowse = new JButton("Parcourir");
        licenseFileBrowse.addActionListener(e -> {
            File f = chooseFile();
            if (f != null)
                licenseFileField.setText(f.getAbsolutePath());
        });
        addToGrid(panel, row++, "--license-file", createHBox(licenseFileField, licenseFileBrowse));
        resourceDirField = new JTextField(20);
        JButton resourceDirBrowse = new JButton("Parcourir");
        resourceDirBrowse.addActionListener(e -> {
            File d = chooseDirectory();
            if (d != null)
                resourceDirField.setText(d.getAbsolutePath());
        });
        addToGrid(panel, row++, "--resource-dir", createHBox(resourceDirField, resourceDirBrowse));
        pkgRuntimeImageField = new JTextField(20);
        JButton pkgRuntimeImageBrowse = new JButton("Parcourir");
        pkgRuntimeImageBrowse.addActionListener(e -> {
            File d = chooseDirectory();
            if (d != null)
                pkgRuntimeImageField.setText(d.getAbsolutePath());
        });
        addToGrid(panel, row++, "--runtime-image (package)", createHBox(pkgRuntimeImageField, pkgRuntimeImageBrowse));
        launcherAsServiceCheck = new JCheckBox("launcher-as-service");
        addToGrid(panel, row, "--launcher-as-service", launcherAsServiceCheck);
        return panel;
    }

    // --- Méthodes utilitaires ---
    private JPanel createGridPanel() {
        // Every tab uses this two-column GridBag panel, with a 10-pixel empty margin on each side.
        // addToGrid then places labels in column 0 and components in column 1.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        return panel;
    }

    private void addToGrid(JPanel panel, int row, String labelText, Component comp) {
        // A fresh constraints object is made per call. The same object is then reused for the
        // component, changing only gridx and fill after the label has been added, since add copies
        // the constraints.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 4, 4, 4);
        JLabel label = new JLabel(labelText);
        // Ajout du tooltip depuis le TOOLTIP_MAP
        String opt = extractOption(labelText);
        if (opt != null && TOOLTIP_MAP.containsKey(opt)) {
            label.setToolTipText(TOOLTIP_MAP.get(opt));
        }
        panel.add(label, gbc);
        // Only the component column stretches horizontally. The label keeps its natural width and
        // stays anchored to the left.
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(comp, gbc);
    }

    /**
     * Places a field and its button side by side, left-aligned, with a 5-pixel horizontal gap and
     * no vertical gap.
     */
    private JPanel createHBox(JTextField field, JButton button) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        panel.add(field);
        panel.add(button);
        return panel;
    }

    /**
     * Returns the selected file only when the user approves. Cancel or a dialog error returns
     * null, and every caller checks for that.
     */
    private File chooseFile() {
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int result = fileChooser.showOpenDialog(this);
        return (result == JFileChooser.APPROVE_OPTION) ? fileChooser.getSelectedFile() : null;
    }

    /**
     * Same as chooseFile, except the selection mode restricts the dialog to directories.
     */
    private File chooseDirectory() {
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = fileChooser.showOpenDialog(this);
        return (result == JFileChooser.APPROVE_OPTION) ? fileChooser.getSelectedFile() : null;
    }

    /**
     * Appends options in tab order, joined by single spaces. A text option is added only when its
     * field is non-empty, and a flag only when its box is checked. For example, type exe, name "My
     * App" and Verbose checked give: jpackage --type exe --name "My App" --verbose. isEmpty does
     * not trim, so a field holding only spaces still emits its option with that blank value.
     */
    private String generateCommand() {
        StringJoiner joiner = new StringJoiner(" ");
        joiner.add("jpackage");

        // The null and empty checks only matter if the combo box ever has no selection; with the
        // fixed list above, --type is always present.
        if (typeChoice.getSelectedItem() != null && !typeChoice.getSelectedItem().toString().isEmpty()) {
            joiner.add("--type").add(typeChoice.getSelectedItem().toString());
        }
        if (!appVersionField.getText().isEmpty())
            joiner.add("--app-version").add(quote(appVersionField.getText()));
        if (!copyrightField.getText().isEmpty())
            joiner.add("--copyright").add(quote(copyrightField.getText()));
        if (!descriptionField.getText().isEmpty())
            joiner.add("--description").add(quote(descriptionField.getText()));
        if (!iconField.getText().isEmpty())
            joiner.add("--icon").add(quote(iconField.getText()));
        if (!nameField.getText().isEmpty())
            joiner.add("--name").add(quote(nameField.getText()));
        if (!destField.getText().isEmpty())
            joiner.add("--dest").add(quote(destField.getText()));
        if (!tempField.getText().isEmpty())
            joiner.add("--temp").add(quote(tempField.getText()));
        if (!vendorField.getText().isEmpty())
            joiner.add("--vendor").add(quote(vendorField.getText()));
        if (verboseCheck.isSelected())
            joiner.add("--verbose");

        // Runtime tab options. The jlink options text is passed as one quoted value, however many
        // options it contains.
        if (!addModulesField.getText().isEmpty())
            joiner.add("--add-modules").add(quote(addModulesField.getText()));
        if (!modulePathField.getText().isEmpty())
            joiner.add("--module-path").add(quote(modulePathField.getText()));
        if (!jlinkOptionsField.getText().isEmpty())
            joiner.add("--jlink-options").add(quote(jlinkOptionsField.getText()));
        if (!runtimeImageField.getText().isEmpty())
            joiner.add("--runtime-image").add(quote(runtimeImageField.getText()));

        // App image tab options; the app content text is not split and goes out as one argument.
        if (!inputField.getText().isEmpty())
            joiner.add("--input").add(quote(inputField.getText()));
        if (!appContentArea.getText().isEmpty())
            joiner.add("--app-content").add(quote(appContentArea.getText()));

        // Launcher tab options. The arguments and Java options fields are each passed as one
        // quoted string.
        if (!addLauncherField.getText().isEmpty())
            joiner.add("--add-launcher").add(quote(addLauncherField.getText()));
        if (!argumentsField.getText().isEmpty())
            joiner.add("--arguments").add(quote(argumentsField.getText()));
        if (!javaOptionsField.getText().isEmpty())
            joiner.add("--java-options").add(quote(javaOptionsField.getText()));
        if (!mainClassField.getText().isEmpty())
            joiner.add("--main-class").add(quote(mainClassField.getText()));
        if (!mainJarField.getText().isEmpty())
            joiner.add("--main-jar").add(quote(mainJarField.getText()));
        if (!moduleField.getText().isEmpty())
            joiner.add("--module").add(quote(moduleField.getText()));

        // Windows tab options, emitted in the order of the tab's rows.
        if (winConsoleCheck.isSelected())
            joiner.add("--win-console");
        if (winDirChooserCheck.isSelected())
            joiner.add("--win-dir-chooser");
        if (!winHelpUrlField.getText().isEmpty())
            joiner.add("--win-help-url").add(quote(winHelpUrlField.getText()));
        if (winMenuCheck.isSelected())
            joiner.add("--win-menu");
        if (!winMenuGroupField.getText().isEmpty())
            joiner.add("--win-menu-group").add(quote(winMenuGroupField.getText()));
        if (winPerUserInstallCheck.isSelected())
            joiner.add("--win-per-user-install");
        if (winShortcutCheck.isSelected())
            joiner.add("--win-shortcut");
        if (winShortcutPromptCheck.isSelected())
            joiner.add("--win-shortcut-prompt");
        if (!winUpdateUrlField.getText().isEmpty())
            joiner.add("--win-update-url").add(quote(winUpdateUrlField.getText()));
        if (!winUpgradeUuidField.getText().isEmpty())
            joiner.add("--win-upgrade-uuid").add(quote(winUpgradeUuidField.getText()));

        // Linux tab options, emitted in the order of the tab's rows.
        if (!linuxPackageNameField.getText().isEmpty())
            joiner.add("--linux-package-name").add(quote(linuxPackageNameField.getText()));
        if (!linuxDebMaintainerField.getText().isEmpty())
            joiner.add("--linux-deb-maintainer").add(quote(linuxDebMaintainerField.getText()));
        if (!linuxMenuGroupField.getText().isEmpty())
            joiner.add("--linux-menu-group").add(quote(linuxMenuGroupField.getText()));
        if (!linuxPackageDepsField.getText().isEmpty())
            joiner.add("--linux-package-deps").add(quote(linuxPackageDepsField.getText()));
        if (!linuxRpmLicenseTypeField.getText().isEmpty())
            joiner.add("--linux-rpm-license-type").add(quote(linuxRpmLicenseTypeField.getText()));
        if (!linuxAppReleaseField.getText().isEmpty())
            joiner.add("--linux-app-release").add(quote(linuxAppReleaseField.getText()));
        if (!linuxAppCategoryField.getText().isEmpty())
            joiner.add("--linux-app-category").add(quote(linuxAppCategoryField.getText()));
        if (linuxShortcutCheck.isSelected())
            joiner.add("--linux-shortcut");

        // macOS tab options, emitted in the order of the tab's rows.
        if (!macPackageIdentifierField.getText().isEmpty())
            joiner.add("--mac-package-identifier").add(quote(macPackageIdentifierField.getText()));
        if (!macPackageNameField.getText().isEmpty())
            joiner.add("--mac-package-name").add(quote(macPackageNameField.getText()));
        if (!macPackageSigningPrefixField.getText().isEmpty())
            joiner.add("--mac-package-signing-prefix").add(quote(macPackageSigningPrefixField.getText()));
        if (macSignCheck.isSelected())
            joiner.add("--mac-sign");
        if (!macSigningKeychainField.getText().isEmpty())
            joiner.add("--mac-signing-keychain").add(quote(macSigningKeychainField.getText()));
        if (!macSigningKeyUserNameField.getText().isEmpty())
            joiner.add("--mac-signing-key-user-name").add(quote(macSigningKeyUserNameField.getText()));
        if (macAppStoreCheck.isSelected())
            joiner.add("--mac-app-store");
        if (!macEntitlementsField.getText().isEmpty())
            joiner.add("--mac-entitlements").add(quote(macEntitlementsField.getText()));
        if (!macAppCategoryField.getText().isEmpty())
            joiner.add("--mac-app-category").add(quote(macAppCategoryField.getText()));
        if (!macDmgContentField.getText().isEmpty())
            joiner.add("--mac-dmg-content").add(quote(macDmgContentField.getText()));

        // Package tab options, emitted in the order of the tab's rows.
        if (!aboutUrlField.getText().isEmpty())
            joiner.add("--about-url").add(quote(aboutUrlField.getText()));
        if (!appImageField.getText().isEmpty())
            joiner.add("--app-image").add(quote(appImageField.getText()));
        if (!fileAssociationsField.getText().isEmpty())
            joiner.add("--file-associations").add(quote(fileAssociationsField.getText()));
        if (!installDirField.getText().isEmpty())
            joiner.add("--install-dir").add(quote(installDirField.getText()));
        if (!licenseFileField.getText().isEmpty())
            joiner.add("--license-file").add(quote(licenseFileField.getText()));
        if (!resourceDirField.getText().isEmpty())
            joiner.add("--resource-dir").add(quote(resourceDirField.getText()));
        // Because this emits the same --runtime-image name, filling both this field and the
        // runtime tab field puts the option twice in the command.
        if (!pkgRuntimeImageField.getText().isEmpty())
            joiner.add("--runtime-image").add(quote(pkgRuntimeImageField.getText()));
        if (launcherAsServiceCheck.isSelected())
            joiner.add("--launcher-as-service");

        return joiner.toString();
    }

    /**
     * Wraps the text in double quotes without changing its contents. The shell that runs the
     * command strips the quotes, so a path such as C:\My Apps stays one argument.
     */
    private String quote(String s) {
        return "\"" + s + "\"";
    }

    /**
     * Runs on a worker thread started by the Run button, and never on the event thread, because it
     * blocks until the process ends.
     */
    private void executeCommand(String cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder();
            // The command is one string, so it is handed to a shell to be split into arguments:
            // cmd.exe /c on systems whose os.name contains "win", and bash -c everywhere else.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                pb.command("cmd.exe", "/c", cmd);
            } else {
                pb.command("bash", "-c", cmd);
            }
            // Merging the error stream into standard output lets the one loop below drain both
            // streams. Messages from jpackage therefore appear in the same block as its normal
            // output.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            // Reads until the process closes its output and only then waits for it. The collected
            // text is shown whatever the exit status turns out to be.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            reader.close();
            process.waitFor();
            // Swing components are updated on the event thread, so the captured output is appended
            // there through invokeLater.
            SwingUtilities.invokeLater(() -> commandArea.append("\n=== Résultat ===\n" + output));
        } catch (Exception ex) {
            // A shell that cannot be started, or an interrupted wait, lands here, and only the
            // exception message is appended.
            SwingUtilities.invokeLater(() -> commandArea.append("\nErreur: " + ex.getMessage()));
        }
    }

    /**
     * Runs on a worker thread. It lists the jar's module dependencies with jdeps, keeps those that
     * exist as .jmod files under the Java home, and links them with jlink into a fresh temporary
     * directory. On success that path goes into runtimeImageField. Every failure is thrown as an
     * Exception and caught at the end, so the user sees one error line in the command area.
     */
    private void generateRuntimeImageFromJar(String jarPath) {
        try {
            // Dépendances avec jdeps
            if (!new File(jarPath).exists())
                throw new Exception("Fichier introuvable : " + jarPath);
            // jdeps --list-deps prints one dependency per line. Each line is trimmed and collected
            // into a set, which drops duplicates.
            ProcessBuilder pbJdeps = new ProcessBuilder("jdeps", "--list-deps", jarPath);
            Process processJdeps = pbJdeps.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(processJdeps.getInputStream()));
            Set<String> modules = new HashSet<>();
            String line;
            while ((line = reader.readLine()) != null) {
                modules.add(line.trim());
            }
            reader.close();
            // The exit status is checked only after all output has been read, so a failing jdeps
            // still finishes writing before the error is raised.
            if (processJdeps.waitFor() != 0)
                throw new Exception("jdeps a échoué sur " + jarPath);
            // java.base is added in any case, so it remains in the set after the jmods filter
            // below as long as the JDK ships java.base.jmod.
            modules.add("java.base");
            // getJavaHome throws instead of returning null when it finds nothing, so its own
            // message is the one usually shown.
            String javaHome = getJavaHome();
            if (javaHome == null)
                throw new Exception("JAVA_HOME n'est pas défini !");
            // jlink is given the JDK's jmods directory as its module path. An installation that
            // lacks this directory stops here with its absolute path in the message.
            File jmodsDir = new File(javaHome, "jmods");
            if (!jmodsDir.isDirectory())
                throw new Exception("Dossier jmods introuvable : " + jmodsDir.getAbsolutePath());
            // File names become module names by removing ".jmod", so java.sql.jmod turns into
            // java.sql.
            Set<String> availableModules = Arrays.stream(jmodsDir.list())
                    .map(name -> name.replace(".jmod", ""))
                    .collect(Collectors.toSet());
            // Keeps only entries that exactly match an available module name. For example,
            // {java.base, java.sql, java.base/sun.misc} against a JDK with java.base and java.sql
            // leaves {java.base, java.sql}.
            modules.retainAll(availableModules);
            // Since java.base was added above, the set is empty only when java.base.jmod itself is
            // absent from the jmods directory.
            if (modules.isEmpty())
                throw new Exception("Aucun module JDK valide détecté. Vérifiez que le JAR dépend bien de modules Java.");
            // Files.createTempDirectory only reserves a unique path such as
            // /tmp/runtime-image-12345. The directory is removed just below, before jlink runs,
            // because jlink creates its --output directory itself and refuses one that already
            // exists.
            Path tempDir = Files.createTempDirectory("runtime-image-");
            File runtimeImageDir = tempDir.toFile();
            List<String> jlinkCommand = new ArrayList<>();
            if (runtimeImageDir.exists())
                deleteDirectory(runtimeImageDir);
            jlinkCommand.add("jlink");
            jlinkCommand.add("--module-path");
            jlinkCommand.add(jmodsDir.getAbsolutePath());
            jlinkCommand.add("--add-modules");
            // The modules come from a HashSet, so their order in the comma list varies, for
            // example "java.sql,java.base". jlink accepts them in any order.
            jlinkCommand.add(String.join(",", modules));
            jlinkCommand.add("--output");
            // The output path is the temporary directory that was just deleted, so jlink recreates
            // it at the same location.
            jlinkCommand.add(runtimeImageDir.getAbsolutePath());
            ProcessBuilder pbJlink = new ProcessBuilder(jlinkCommand);
            pbJlink.redirectErrorStream(true);
            Process processJlink = pbJlink.start();
            // jlink's error stream is merged into standard output, so its messages are read here
            // too. The loop runs until end of stream before waitFor, so the output pipe is drained
            // while jlink runs.
            BufferedReader jlinkReader = new BufferedReader(new InputStreamReader(processJlink.getInputStream()));
            StringBuilder jlinkOutput = new StringBuilder();
            while ((line = jlinkReader.readLine()) != null) {
                jlinkOutput.append(line).append("\n");
            }
            jlinkReader.close();
            // On a non-zero exit, the collected jlink output becomes part of the error text, so
            // the user sees why it failed.
            if (processJlink.waitFor() != 0)
                throw new Exception("jlink a échoué :\n" + jlinkOutput);
            // Both updates run on the event thread. Setting runtimeImageField means the next
            // generated command includes --runtime-image with this directory.
            SwingUtilities.invokeLater(() -> {
                runtimeImageField.setText(runtimeImageDir.getAbsolutePath());
                commandArea.append("\nRuntime image générée dans : " + runtimeImageDir.getAbsolutePath() + "\n" + jlinkOutput);
            });
        } catch (Exception ex) {
            // The message of any exception from the steps above, whether a missing file, a failed
            // tool, a missing JAVA_HOME or an I/O error, is appended under this one heading.
            SwingUtilities.invokeLater(() -> commandArea.append("\nErreur lors de la génération de la runtime image: " + ex.getMessage()));
        }
    }

    /**
     * Deletes depth-first: files and subdirectories are removed before their parent, because
     * File.delete only removes a directory that is already empty. The boolean results of delete
     * are not checked, so an entry that cannot be removed leaves its parent in place with no
     * report.
     */
    private void deleteDirectory(File dir) {
        if (dir.exists()) {
            // listFiles returns null for a plain file or on an I/O error. In that case only the
            // final delete on dir itself is attempted.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            dir.delete();
        }
    }

    /**
     * JAVA_HOME takes precedence when it is set and non-empty. Otherwise the first line printed by
     * /usr/libexec/java_home is used, trimmed.
     */
    private String getJavaHome() throws Exception {
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome == null || javaHome.isEmpty()) {
            try {
                ProcessBuilder pb = new ProcessBuilder("/usr/libexec/java_home");
                Process process = pb.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // When the helper prints nothing, readLine returns null and trim throws. That
                // lands in the catch below, just like a missing helper program.
                javaHome = reader.readLine().trim();
                reader.close();
                process.waitFor();
            } catch (Exception e) {
                // Every failure in the helper step is replaced by this one message, and the
                // original exception's detail is dropped.
                throw new Exception("Impossible de détecter JAVA_HOME sur macOS.");
            }
        }
        // Catches the case where the helper ran but printed only a blank line.
        if (javaHome == null || javaHome.isEmpty()) {
            throw new Exception("JAVA_HOME n'est pas défini ou inaccessible.");
        }
        return javaHome;
    }

    /**
     * Extrait le premier motif commençant par "--" du texte donné.
     */
    private String extractOption(String text) {
        // The pattern is compiled on every call. It matches "--" followed by letters, digits and
        // hyphens, and find returns only the first match. For example, "--runtime-image (package)"
        // gives "--runtime-image", and "Verbose" would give null.
        Pattern pattern = Pattern.compile("(--[a-zA-Z0-9-]+)");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
