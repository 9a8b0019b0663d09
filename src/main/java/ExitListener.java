import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The "exit without saving" alert: OK leaves for the main list, CANCEL returns to the edit list.
 */
public class ExitListener implements CommandListener {

    private final HighTranslator midlet;

    public ExitListener(HighTranslator midlet) {
        this.midlet = midlet;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            UiScreens.resetScreens();
            HighTranslator.resetSelectedIndex(this.midlet, 0);
            this.midlet.setDisplayable(UiScreens.getMainList());
        } else {
            this.midlet.setDisplayable(UiScreens.getEditList());
        }
    }
}
