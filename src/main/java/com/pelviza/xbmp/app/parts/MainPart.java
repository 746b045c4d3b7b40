package com.pelviza.xbmp.app.parts;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.view.MainLayoutController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * This class represents the main {@code Part} of the application.
 * <p>This part contains the main view of the application.
 *  
 *
 */
public class MainPart {
    
    private static final String FXML_MAIN_LAYOUT = "/com/pelviza/xbmp/app/view/MainLayout.fxml";
    
    /**
     * Initializes the part once its dependencies have been injected.
     * 
     * <p>Any argument to this method is injected from the application
     * context.</p>
     * 
     * @param parent The pane where the main layout is placed.
     * @param context The application context.
     */
    @PostConstruct
    void init(BorderPane parent, IEclipseContext context) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_MAIN_LAYOUT));
        // The bundle must be set before load() so that %key references in the FXML resolve.
        loader.setResources(XBMPAddon.getBundle());
        
        try {
            // Load root layout from fxml file and set it as center element.
            parent.setCenter(loader.load());
            
            // The controller only exists after a successful load().
            MainLayoutController controller = loader.getController();
            
            // Share the part's context in the controller.
            controller.configureServices(context);
        } catch (IOException e) {
            // On a load failure the center stays unchanged and the controller gets no context.
            AppLogger.logError(e.getMessage(), e, getClass());
        }
    }
}
