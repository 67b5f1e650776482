package kz.selvarel;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders, so that the user can move between them, and the files whose extension is one
 * of the given ones, compared without regard to case.
 */
public class KeyFileFilter extends FileFilter {

    private final String[] extensions;
    private final String description;
    private boolean extensionListInDescription = true;

    /**
     * Extensions are given without the dot, e.g. {"p12", "pfx"}.
     */
    public KeyFileFilter(String[] extensions, String description) {
        // The extensions are copied and lower-cased once, so accept needs only equals; the
        // caller's array is left as it was. A null element throws here.
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            this.extensions[i] = extensions[i].toLowerCase(Locale.ROOT);
        }
        this.description = description;
    }

    /**
     * A name without a dot has no extension and is not accepted unless it is a folder.
     */
    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        // A name ending in a dot gives an empty extension and so matches nothing; ".p12" alone
        // counts as extension "p12".
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String accepted : extensions) {
            if (accepted.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The description followed by the extension list, e.g. "Keys (*.p12, *.pfx)", or the
     * description alone once the list is switched off.
     */
    @Override
    public String getDescription() {
        if (!extensionListInDescription) {
            return description;
        }
        StringBuilder sb = new StringBuilder(description).append(" (");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // The list shows the stored lower-case forms, so {"P12"} is shown as "*.p12".
            sb.append("*.").append(extensions[i]);
        }
        return sb.append(')').toString();
    }

    public void setExtensionListInDescription(boolean extensionListInDescription) {
        this.extensionListInDescription = extensionListInDescription;
    }
}
