import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The "save and exit" alert: OK saves and shows the main list, CANCEL returns to the edit list.
 */
public class SaveExitListener implements CommandListener {

    private final HighTranslator midlet;

    public SaveExitListener(HighTranslator midlet) {
        this.midlet = midlet;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            HighTranslator.startSaveAndExit(this.midlet, 2);
        } else {
            this.midlet.setDisplayable(UiScreens.getEditList());
        }
    }
}
