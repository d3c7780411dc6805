/*
 * Shows a login screen with a single button instead of user name and password entry. Pressing it
 * sets a generated user name and a fixed password on AuthService, hides the content and starts
 * TradeKingService.connect. The "TradeKing-" prefix of the generated name is what
 * TradeKingConnect.cleanup checks when deciding on a full logout.
 */
package eye.service.integration;

import eye.service.AuthService;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.LoginView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.security.SecureRandom;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

public class TradeKingLoginView  extends LoginView{

    /**
     * Supplies the random part of the generated user names.
     */
    private static final SecureRandom userIdRandom = new SecureRandom();

    @Override
    protected void doAfterRender() {

    }

    @Override
    protected void doFillLogin(JPanel main) {

        MigPanel content = new MigPanel();
        content.setUI(Colors.editorUI.copy());
        content.setOpaque(true);
        main.add(content);
        JLabel label = new JLabel("<html><h1> Ally Login </h1> After you log into Ally for the first time, we will create a basic Equities Lab account.<br/> <br/> Click the button below to login to Equities Lab via Ally");

        EyePanel panel = new EyePanel(new VerticalLayout());
        panel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED,Color.white, Color.black),
                new LineBorder(Color.white, 10)));
        panel.setBackground(Color.white);
        panel.setOpaque(true);
        // Minimum, preferred and maximum width are all 500 pixels.
        content.add(panel,new CC().width("500px:500px:500px"));
        panel.add(label);



        EyeButton button = new EyeButton("Connect to Ally") {
            @Override
            public void actionPerformed(ActionEvent event) {
                // nextInt can return a negative value, giving names such as "TradeKing--42".
                AuthService.get().setUserName("TradeKing-"+ userIdRandom.nextInt());
                AuthService.get().setPassword("Trader");
                content.setVisible(false);
                content.refresh();
                TradeKingService.get().connect();


            }
        };
        button.asRaised();
        panel.add(button);


    }

}
