package com.dalritra.aa.webserver.server;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.util.security.Password;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSConfig implements  Cloneable {

    /**
     * Written as the http-redirect element and read back with Boolean.parseBoolean, so any text
     * other than "true" in any letter case loads as false.
     */
    private boolean httpRedirect=false;
    public void setConfigDir(String path) {
        configDir = path;
    }

    public String getConfigDir() {
        return configDir;
    }

    public String getUpdateURL(){
        return updateURL;
    }

    public String getAppKey(){
        return appKey;
    }

    public boolean isHttpRedirect() {
        return httpRedirect;
    }

    public void setHttpRedirect(boolean httpRedirect) {
        this.httpRedirect = httpRedirect;
    }

    /**
     * loadDataFromXmlStream lowercases the clientauth attribute before valueOf, so "Required"
     * loads as required, while an unknown name such as "bogus" throws IllegalArgumentException.
     */
    public enum ClientAuth {none,request,required};
    /**
     * The userauth element is matched case-sensitively with valueOf: "ldap" loads, while "LDAP" or
     * any unknown text falls back to passwordFile.
     */
    public enum UserAuth { passwordFile, ldap, sha256File, md5File };

    public ClientAuth getClientAuth() {
        return clientAuth;
    }

    public UserAuth getUserAuth() { return userAuth; }

    public void setUserAuth(UserAuth userAuth) { this.userAuth = userAuth; }

    public void setClientAuth(ClientAuth clientAuth) {
        this.clientAuth = clientAuth;
    }

    public List<String> getIpAddressesToBindTo() {
        return ipAddressesToBindTo;
    }
    public boolean isEmbedded() {
        return embedded;
    }
    public void setIpAddressesToBindTo(List<String> ipAddressesToBindTo) {
        this.ipAddressesToBindTo = ipAddressesToBindTo;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSslport() {
        return sslport;
    }

    public void setSslport(int sslport) {
        this.sslport = sslport;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getExcludedProtocols() {
        return excludedProtocols;
    }

    public void setExcludedProtocols(String excludedProtocols) {
        this.excludedProtocols = excludedProtocols;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getWarFileDir() {
        return warFileDir;
    }

    public void setWarFileDir(String warFileDir) {
        this.warFileDir = warFileDir;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getLogDir() {
        return logDir;
    }

    /**
     * Storing "" for null keeps a logdir element in the written XML, since appendElement drops
     * null values.
     */
    public void setLogDir(String logDir) { this.logDir = logDir == null ? "" : logDir; }

    public List<String> getWarFileList() {
        return warFileList;
    }

    public void setWarFileList(List<String> warFileList) {
        this.warFileList = warFileList;
    }

    public boolean isEnableAutoUpdate() {
        return enableAutoUpdate;
    }

    public void setEnableAutoUpdate(boolean enableAutoUpdate) {
        this.enableAutoUpdate = enableAutoUpdate;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getAdminUserId() {
        return adminUserId;
    }

    public void setAdminUserId(String adminUserId) {
        this.adminUserId = adminUserId;
    }

    public void setMessageBrokerPort(int messageBrokerPort) {
        this.messageBrokerPort = messageBrokerPort;
    }

    public int getMessageBrokerPort() {
        return messageBrokerPort;
    }

    public Map<String, String> getEnvEntries() {
        return envEntries;
    }

    public String getDataDirectory() {
        return dataDirectory;
    }

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    private boolean embedded;
    /**
     * These defaults are written to XML like any other value, and the password goes through
     * encodePassword.
     */
    private String adminPassword = "admin";
    private String adminUserId = "admin";
    private List<String> ipAddressesToBindTo = new ArrayList<>();
    private String keyStorePassword = "";
    private String keyStorePath = "";
    private int port = -1;
    private int sslport = -1;
    private ClientAuth clientAuth = ClientAuth.request;
    private UserAuth userAuth = UserAuth.passwordFile;
    private String trustStorePassword = "";
    private String trustStorePath = "";
    private String warFileDir = "";
    private String workingDir = "";
    private String logDir = "";
    private List<String> warFileList = new ArrayList<>();
    private Map<String, String> envEntries = new HashMap<>(); //Env-entries in web.xml
    private int messageBrokerPort = -1;
    /**
     * Stays null until set or loaded, and while null makeXmlDoc writes no exlude-protocols
     * element.
     */
    private String excludedProtocols;
    /**
     * While null, no datadir element is written, and loading a file without one leaves the field
     * unchanged.
     */
    private String dataDirectory;
    /**
     * While null, no appkey element is written.
     */
    private String appKey;
    private String updateURL= "https://updates.example/update";
    private String configDir;
    private boolean enableAutoUpdate=false;

    /**
     * Closes the caller's stream after flushing, so the caller must not write to it or close it
     * again.
     */
    public void writeToFile(OutputStream out) throws Exception {
		//Transform document to file
		Document doc = makeXmlDoc();
		Source source = new DOMSource(doc);
		Result result = new StreamResult(out);
		// A default identity Transformer copies the DOM tree unchanged; INDENT only adds line
		// breaks and whitespace between elements.
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.setOutputProperty(OutputKeys.INDENT, "yes");
		xformer.transform(source, result);
		out.flush();
        out.close();
	}

    private String readPassword(String value) throws DOMException {
        String ret;
        if (value != null && value.startsWith("OBF:")){
            ret = Password.deobfuscate(value);

        } else{
            ret = value;
        }
        return ret;
    }

    private String encodePassword(String plain)  {
        return Password.obfuscate(plain);
    }

	/**
	 * Write the config to an Xml document
	 * version="1"
	 * 
	 * <config version="1">
	* 		<interfaces>
	* 			<interface>203.0.113.1</interface>
	* 		</interfaces>
	* 		<port>8080</port>
	* 		<msgqueue-port>61616</msgqueue-port>
	* 		<http-redirect>false</http-redirect>
	* 		<sslport clientauth="none">8443</sslport>
	* 		<keystore password="mypassword">/opt/config/keystore.p12</keystore>
	* 		<truststore password="mypassword">/opt/config/truststore.jks</truststore>
	* 		<workingdir>/tmp</workingdir>
	* 		<logdir>/var/logs</logdir>
	* 		<env-entries>
	* 		</env-entries>
	* 		<warfilesdir>.</warfilesdir>
	* 		<appkey>12345</appkey>
	* 		<updateurl>https://localhost/update</updateurl>
	* 		<enable-auto-update>false</enable-auto-update>
	* 		<embedded>false</embedded>
	* 		<warfiles>
	* 			<warfile>/opt/app/lib/app.war</warfile>
	* 		</warfiles>
	* 	</config>
	 */
	private Document makeXmlDoc() throws Exception {
		
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    Document doc = dBuilder.newDocument();
	    Element root = doc.createElement("config"); 
	    Attr attrib = doc.createAttribute("version");
	    attrib.setTextContent("1");
	    root.getAttributes().setNamedItemNS(attrib);
	    doc.appendChild(root);
		//fill in doc
		Element infs = doc.createElement("interfaces"); 
		root.appendChild(infs);
		// Writes one interface element per address in list order; an empty list leaves an empty
		// interfaces element.
		for (String inf : ipAddressesToBindTo) {
		    appendElement(doc,infs,"interface",inf);
		}
		appendElement(doc,root,"port",String.valueOf(port));
		appendElement(doc,root,"msgqueue-port",String.valueOf(messageBrokerPort));
		appendElement(doc,root,"http-redirect",Boolean.valueOf(httpRedirect).toString());
		// Attributes are set on the element appendElement returns, so sslport, keystore,
		// truststore and adminuser need non-null text here.
		Element tmpElem = appendElement(doc,root,"sslport",String.valueOf(sslport));
		attrib = doc.createAttribute("clientauth");
	    attrib.setTextContent(clientAuth.name());
	    tmpElem.getAttributes().setNamedItemNS(attrib);
	    tmpElem  = appendElement(doc,root,"keystore",keyStorePath);
	    attrib = doc.createAttribute("password");
	    attrib.setTextContent(encodePassword(keyStorePassword));
	    tmpElem.getAttributes().setNamedItemNS(attrib);
	    appendElement(doc,root,"exlude-protocols",excludedProtocols);
	    // String.valueOf turns a null path into the text "null", so the element that gets the
	    // password attribute is still created.
	    tmpElem  = appendElement(doc,root,"truststore",String.valueOf(trustStorePath));
	    attrib = doc.createAttribute("password");
	    attrib.setTextContent(encodePassword(trustStorePassword));
	    tmpElem.getAttributes().setNamedItemNS(attrib);
	    appendElement(doc,root,"workingdir",workingDir);
	    // datadir is written only when set, unlike the other directory elements.
	    if (dataDirectory != null){
	        appendElement(doc,root,"datadir",dataDirectory);
        }
	    appendElement(doc,root,"logdir",logDir);
		appendElement(doc,root,"warfilesdir",warFileDir);
		appendElement(doc,root,"appkey",appKey);
		appendElement(doc,root,"updateurl",updateURL);
		appendElement(doc,root,"enable-auto-update",Boolean.valueOf(enableAutoUpdate).toString());
		appendElement(doc,root,"embedded",Boolean.valueOf(embedded).toString());
		tmpElem = appendElement(doc,root,"adminuser",adminUserId);
		attrib = doc.createAttribute("password");
		attrib.setTextContent(encodePassword(adminPassword));
		tmpElem.getAttributes().setNamedItemNS(attrib);
		// Enum name() gives the exact case that UserAuth.valueOf expects when the file is read
		// back.
		appendElement(doc,root,"userauth",userAuth.name());
		Element warfiles = doc.createElement("warfiles");
		root.appendChild(warfiles);
		// Each war file path becomes its own warfile element, in list order.
		for (String s : warFileList){
	        appendElement(doc,warfiles,"warfile",s);
        }
		Element envs = doc.createElement("env-entries");
		root.appendChild(envs);
		// Each entry becomes an env element holding the value, with a key attribute. Values need
		// to be non-null, because the attribute is set on the element that appendElement returns.
		// HashMap iteration order decides the order of the env elements.
		for (String s : envEntries.keySet()) {
	        String value = envEntries.get(s);
	        Element x = appendElement(doc,envs,"env",value);
            x.setAttribute("key",s);
        }
		return doc;
	}
	/**
	 * Create an Xml Element with a text child
	 * @param doc Containing doc
	 * @param parentElem Parent element
	 * @param name Name of element to create
	 * @param value Text in the Element
	 * @return the created element, or null if value is null
	 */
	private static Element appendElement(Document doc,Element parentElem,String name,String value) {
		// A null value appends nothing and returns null, while "" gives an element with an empty
		// text node, such as <workingdir></workingdir>.
		Element e = null;
		if (value != null) {
			e = doc.createElement(name);
			//Add text to element, even if value is empty string...
			e.appendChild(doc.createTextNode(value));
			parentElem.appendChild(e);
		}
		return e;
	}


	//***** Reading the config file
	private static String getTextContent(Node node) {
		String value = null;
		if (node != null) { 
			value = node.getTextContent();
		}
		if (value == null) {
			value = ""; 
		}
		return value;
	}


	/**
	 * Load the config data from the specified stream, if it is not null.
	 * @param in Stream holding the config xml
	 * @throws Exception
	 */
	public void loadDataFromXmlStream(InputStream in) throws Exception {
		if ( in == null) {
			return;
		}
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		//Do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(in);
                
        // Only the first config element is used; a document with no config element makes item(0)
        // return null and fails with a NullPointerException on the next line.
        NodeList rootElem = doc.getElementsByTagName("config");
        Node root = rootElem.item(0);
        NodeList arrayElements = root.getChildNodes();
        // The children include whitespace text nodes named "#text" between elements; they match no
        // branch and are skipped.
        for (int i=0; i < arrayElements.getLength(); i++) {
        	Node elem = arrayElements.item(i);
        	String elemName = elem.getNodeName();
        	// The value comes from the element's first child only: for <port>8080</port> that is
        	// the text node, whose content is "8080".
        	Node textElem = elem.getChildNodes().item(0);
        	String value = getTextContent(textElem);
        	// Only interface children are added; whitespace text nodes have no children, so they
        	// give "" and then fail the name check.
        	if ("interfaces".equals(elemName)) {
        		NodeList childNodes = elem.getChildNodes();
        		for (int j=0; j < childNodes.getLength(); j++) {
        			Node child = childNodes.item(j);
                	textElem = child.getChildNodes().item(0);
                	value = getTextContent(textElem);
            		String nodeName = child.getNodeName();
            		if ("interface".equals(nodeName)) {
            			ipAddressesToBindTo.add(value);
            		}
        		}
            }else if ("http-redirect".equals(elemName)) {
            	httpRedirect=Boolean.parseBoolean(value);
            } else if ("port".equals(elemName)) {
            	// parseInt throws NumberFormatException on empty or non-numeric text, such as
            	// <port></port>, and the fields handled before it keep their new values.
            	port=Integer.parseInt(value);
            } else if ("msgqueue-port".equals(elemName)) {
            	messageBrokerPort=Integer.parseInt(value);
            } else if ("sslport".equals(elemName)) {
            	// A missing clientauth attribute sets none, not the field's default of request.
            	Node idAttr = elem.getAttributes().getNamedItem("clientauth");
            	if (idAttr != null) {
	            	String id = idAttr.getNodeValue();
	            	id = id.toLowerCase();
	            	clientAuth = ClientAuth.valueOf(id);
            	} else {
            		clientAuth = ClientAuth.none;
            	}
            	// Parsed after the clientauth attribute, so a bad port number throws once
            	// clientAuth has already changed.
            	sslport = Integer.parseInt(value);
            } else if ("keystore".equals(elemName)) { 
            	// The stored password changes only when a password attribute is present; otherwise
            	// the earlier value stays.
            	setKeyStorePath(value);
            	Node idAttr = elem.getAttributes().getNamedItem("password");
            	if (idAttr != null) {
                	keyStorePassword = readPassword(idAttr.getNodeValue());
            	}
            } else if ("exlude-protocols".equals(elemName)) {
            	setExcludedProtocols(value);
            } else if ("truststore".equals(elemName)) {
            	setTrustStorePath(value);
            	Node idAttr = elem.getAttributes().getNamedItem("password");
            	if (idAttr != null) {
                	trustStorePassword = readPassword(idAttr.getNodeValue());
            	}
            } else if ("adminuser".equals(elemName)) {
            	// An empty adminuser element sets the user id to "".
            	adminUserId = value;
            	Node idAttr = elem.getAttributes().getNamedItem("password");
            	if (idAttr != null) {
            		adminPassword = readPassword(idAttr.getNodeValue());
            	}
            } else if ("workingdir".equals(elemName)) {
            	workingDir = value;
            } else if ("datadir".equals(elemName)) {
            	dataDirectory = value;
            } else if ("logdir".equals(elemName)) {
            	logDir = value;
            } else if ("warfilesdir".equals(elemName)) {
            	warFileDir = value;
            } else if ("env-entries".equals(elemName)) {
        		NodeList childNodes = elem.getChildNodes();
        		for (int j=0; j < childNodes.getLength(); j++) {
        			Node child = childNodes.item(j);
                	textElem = child.getChildNodes().item(0);
                	value = getTextContent(textElem);
            		String nodeName = child.getNodeName();
            		if ("env".equals(nodeName)) {
            			Node idAttr = child.getAttributes().getNamedItem("key");
                    	if (idAttr != null) {
                    		String key = idAttr.getNodeValue();
                    		envEntries.put(key,value);
                    	}
            		}
        		}
            } else if ("appkey".equals(elemName)) {
            	appKey = value;
            } else if ("updateurl".equals(elemName)) {
            	updateURL = value;
            } else if ("enable-auto-update".equals(elemName)) {
            	enableAutoUpdate = Boolean.parseBoolean(value);
            } else if ("embedded".equals(elemName)) {
            	embedded = Boolean.parseBoolean(value);
            } else if ("userauth".equals(elemName)) {
            	// valueOf throws IllegalArgumentException for unknown names, which is caught here
            	// so that a bad value falls back to passwordFile instead of stopping the load.
            	try {
            		userAuth = UserAuth.valueOf(value);
            	} catch (Exception e) {
            		userAuth = UserAuth.passwordFile;
            	}
            } else if ("warfiles".equals(elemName)) {
        		// War files are added in document order, after any that are already in the list.
        		NodeList childNodes = elem.getChildNodes();
        		for (int j=0; j < childNodes.getLength(); j++) {
        			Node child = childNodes.item(j);
                	textElem = child.getChildNodes().item(0);
                	value = getTextContent(textElem);
            		String nodeName = child.getNodeName();
            		if ("warfile".equals(nodeName)) {
            			//Add this warfile to the list
            			warFileList.add(value);
            		}
        		}
            }
        }
	}

    /**
     * Equality looks only at the ports, client auth, store paths and passwords, the working, log
     * and war file directories, and the admin user and password. Interfaces, war files, env
     * entries, the app key, the update URL and the flags are ignored.
     */
    @SuppressFBWarnings(value= "(FB.HE_EQUALS_USE_HASHCODE", justification="07/16/18:Intentional:jdoe")
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final WSConfig other = (WSConfig) obj;
		if (this.port != other.port) {
			return false;
		}
		if (this.sslport != other.sslport) {
			return false;
		}
		if (this.clientAuth == null ? other.clientAuth != null : !this.clientAuth.equals(other.clientAuth)) {
			return false;
		}
		if (this.trustStorePath == null ? other.trustStorePath != null : !this.trustStorePath.equals(other.trustStorePath)) {
			return false;
		}
		if (this.trustStorePassword == null ? other.trustStorePassword != null : !this.trustStorePassword.equals(other.trustStorePassword)) {
			return false;
		}
		if (this.keyStorePath == null ? other.keyStorePath != null : !this.keyStorePath.equals(other.keyStorePath)) {
			return false;
		}
		if (this.keyStorePassword == null ? other.keyStorePassword != null : !this.keyStorePassword.equals(other.keyStorePassword)) {
			return false;
		}
		if (this.workingDir == null ? other.workingDir != null : !this.workingDir.equals(other.workingDir)) {
			return false;
		}
		if (this.logDir == null ? other.logDir != null : !this.logDir.equals(other.logDir)) {
			return false;
		}
		// A null warFileDir and an empty one count as the same: with null on one side and "" on
		// the other, both w1 and w2 become null and the check passes.
		String w1 = this.warFileDir == null ? null: this.warFileDir.length() == 0 ? null : this.warFileDir;
		String w2 = other.warFileDir == null ? null: other.warFileDir.length() == 0 ? null : other.warFileDir;

		if (w1 == null ? w2 != null : !this.warFileDir.equals(other.warFileDir)) {
			return false;
		}
		if (this.adminUserId == null ? other.adminUserId != null : !this.adminUserId.equals(other.adminUserId)) {
			return false;
		}
		if (this.adminPassword == null ? other.adminPassword != null : !this.adminPassword.equals(other.adminPassword)) {
			return false;
		}
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies every field's value. The two lists are then replaced with new
		// ArrayLists holding the same strings, so adding to or removing from the clone's lists
		// leaves the original's lists unchanged.
		WSConfig ret = (WSConfig) super.clone();
		ret.ipAddressesToBindTo = new ArrayList<>();
		ret.ipAddressesToBindTo.addAll(this.ipAddressesToBindTo);
		ret.port = port;
		ret.sslport = sslport;
		ret.clientAuth = clientAuth;
		ret.trustStorePath = trustStorePath;
		ret.trustStorePassword = trustStorePassword;
		ret.keyStorePath = keyStorePath;
		ret.keyStorePassword = keyStorePassword;
		ret.workingDir = workingDir;
		ret.logDir = logDir;
		ret.warFileDir = warFileDir;
		ret.warFileList = new ArrayList<>();
		ret.warFileList.addAll(warFileList);
		ret.adminUserId = adminUserId;
		ret.adminPassword = adminPassword;
		ret.embedded = embedded;
		ret.appKey = appKey;
		ret.updateURL = updateURL;
		ret.enableAutoUpdate = enableAutoUpdate;
		return ret;
	}
}
