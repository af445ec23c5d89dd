package devmgr.api.model.settings;

/**
 * Stand-in for the device manager API model library's SettingsConfiguration (not served by any
 * registry): the parts of working/settings.json that the web server reads with Jackson.
 */
public class SettingsConfiguration {
    private ServerSettings serverSettings;
    private CertRevocatSettings certRevocatSettings;

    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    public CertRevocatSettings getCertRevocatSettings() {
        return certRevocatSettings;
    }
}
