import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of the roots, folders and files of the phone that moves through the folders itself.
 * backCommand at the roots and selectCommand on a file are handed on to the listener set with
 * setCommandListener.
 */
public class FileBrowser extends List implements CommandListener {

    public static final Command selectCommand = new Command("Ch\u1ecdn", Command.ITEM, 1);
    public static final Command backCommand = new Command("Tr\u1edf v\u1ec1", Command.BACK, 1);
    private final Display display;
    private CommandListener listener;
    private String filter = null;
    /**
     * The open folder below file:///, ending with '/'; "" is the list of roots.
     */
    private String folder = "";

    public FileBrowser(Display display) {
        super("", List.IMPLICIT);
        this.display = display;
        addCommand(backCommand);
        super.setCommandListener(this);
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Lists only the files whose names end with filter ("" lists all); folders always.
     */
    public void setFilter(String filter) {
        if (!filter.equals(this.filter)) {
            this.filter = filter;
            open(this.folder);
        }
    }

    public String getSelectedPath() {
        return "file:///" + this.folder + getString(getSelectedIndex());
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            if (this.folder.length() == 0) {
                this.listener.commandAction(command, this);
            } else {
                open(this.folder.substring(0, this.folder.lastIndexOf('/', this.folder.length() - 2) + 1));
            }
        } else if ((command == List.SELECT_COMMAND || command == selectCommand) && size() > 0) {
            String name = getString(getSelectedIndex());
            if (name.endsWith("/")) {
                open(this.folder + name);
            } else {
                this.listener.commandAction(selectCommand, this);
            }
        }
    }

    /**
     * Shows the rows of the folder; one that cannot be read leaves the rows as they were and
     * shows an Alert.
     */
    private void open(String folder) {
        Vector names = new Vector();
        try {
            Enumeration e;
            if (folder.length() == 0) {
                e = FileSystemRegistry.listRoots();
            } else {
                FileConnection fc = (FileConnection) Connector.open("file:///" + folder, Connector.READ);
                e = fc.list();
                fc.close();
            }
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if (name.endsWith("/") || name.endsWith(this.filter)) {
                    names.addElement(name);
                }
            }
        } catch (IOException ex) {
            this.display.setCurrent(new Alert("L\u1ed7i", ex.toString(), null, AlertType.ERROR), this);
            return;
        }
        this.folder = folder;
        deleteAll();
        for (int i = 0; i < names.size(); i++) {
            append((String) names.elementAt(i), null);
        }
    }
}
