/*
 * Stands in for a service launcher: the main thread blocks on standard input while serviceMain
 * runs on its own thread, then sends the stop request and waits for that thread to finish.
 */
import com.dalritra.aa.webserver.WebServerService;

/**
 * Does the WinRun4J service launcher's part for WebServerService, on any system: sets config.file
 * from the argument, runs serviceMain on its own thread and sends the stop request (control 1) when
 * Enter is pressed. serviceMain then stops the server and ends the JVM.
 */
public class ServiceHost {
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("config.file", args[0]);
        }
        WebServerService service = new WebServerService();
        Thread serviceThread = new Thread(() -> {
            try {
                service.serviceMain(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "serviceMain");
        serviceThread.start();

        System.out.println("Press Enter to stop the service");
        // Blocks until a byte is read; on a console that happens when Enter is pressed.
        System.in.read();
        service.serviceRequest(1);
        serviceThread.join();
    }
}
