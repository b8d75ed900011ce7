/*
 * Loads, holds and saves the client settings, kept as a Java properties file named by
 * CONF_FILE_NAME in the working directory. The constructor creates the file with defaults if it is
 * absent, reads each key with its own fallback, decrypts the three password entries with
 * DesEncrypter, and at once rewrites the file so that any missing key is written out. Setters only
 * change the in-memory fields; nothing reaches disk until write() is called, which re-encrypts the
 * passwords and replaces the whole file. Numeric settings are stored as strings and parsed only by
 * the two timeout getters.
 */
package com.torvoria.client.util;

import com.torvoria.client.comm.exception.DesEncrypterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigFile {
    /**
     * These are the key names as they appear in the file; changing one makes existing files fall
     * back to that setting's default on the next load, and write() then saves it only under the
     * new key.
     */
    private static final String BKP_DAYS = "BkpDays";

    private static final String COMM_CONN_TIMEOUT = "commConnTimeout";

    private static final String COMM_ENV = "commEnv";

    private static final String COMM_SO_TIMEOUT = "commSoTimeout";

    /**
     * All three uses point at the same file: checkForConfigFile and write prepend user.dir, and
     * the constructor's relative File resolves against that same property.
     */
    private static final String CONF_FILE_NAME = "apusclient.cfg";

    private static final String DEBUG_ENABLED = "DEnabled";

    private static final String DIALUP_CONN = "DialUpConn";

    private static final String LOCAL_PASS = "LPass";

    private static final String LOCAL_USER = "LUser";

    private static final String LOCK_PORT = "lckPrt";

    private static final String PROXY_HOST = "ProxyHost";

    private static final String PROXY_PASS = "ProxyPass";

    private static final String PROXY_PORT = "ProxyPort";

    private static final String PROXY_USER = "ProxyUser";

    private static final String PROXY_NTLM_DOMAIN = "ProxyNTLMDomain";

    private static final String PROXY_NTLM_HOST = "ProxyNTLMHost";

    private static final String REMOTE_PASS = "RPass";

    private static final String REMOTE_USER = "RUser";

    private static final String USE_DIALUP = "UseDialUp";

    private static final String USE_PARTNERSHIP_XML = "UsePartnershipXML";

    private static final String PARTNERSHIP_XML_TIME_OUT = "PartnershipXmlTimeOut";
    
    private static final String USE_NTLM_AUTH = "UseNTLMAuth";

    /**
     * Check for the config file
     * 
     * @return true if config file exists false otherwise
     */
    public static boolean checkForConfigFile() {
        // Being static, this lets callers test for an existing configuration without constructing
        // a ConfigFile, which would create the file as a side effect.
        final String fullName = new StringBuffer(System.getProperty("user.dir"))
                .append(File.separator).append(CONF_FILE_NAME)
                .toString();
        final File confFile = new File(fullName);
        // Only existence is checked; an empty or unreadable file still counts as present.
        return confFile.exists();
    }

    /*
     * Class attributes
     * 
     */
    private String  bkpDays;

    /**
     * Kept as the raw string from the file, so a non-numeric value survives a round trip through
     * write() unchanged and only the getter falls back to 0.
     */
    private String  commConnTimeout;

    private String  commEnv;

    private String  commSoTimeout;

    private boolean debugEnabled;

    private String  dialUpConn;

    /**
     * Holds the decrypted value in memory; only the copy in the file is encrypted, by write().
     */
    private String  localPass;

    private String  localUser;

    /**
     * Kept as a string and never parsed here, so any text in the file is preserved as given.
     */
    private String  lockPort;

    private String  pxHost;

    private String  pxPass;

    private String  pxPort;

    private String  pxUser;

    private String  pxNTLMDomain;
    
    private String  pxNTLMHost;
        
    private String  remotePass;

    private String  remoteUser;

    private boolean useDialUp;

    private boolean usePartnershipXml;

    private String partnershipXmlTimeOut;

    private boolean useNTLMAuth;

    /**
     * Constructor for ConfigFile.
     * 
     * @throws FileNotFoundException
     *             , IOException, DesEncrypterException
     */
    public ConfigFile() throws FileNotFoundException, IOException, DesEncrypterException {
        final File confFile = new File(CONF_FILE_NAME);
        // A missing file is created first, so the read below always has a file to open.
        if (!confFile.exists())
            createNewConfFile();
        final FileInputStream fis = new FileInputStream(confFile);
        final Properties props = new Properties();
        try {
            // The finally block closes the stream even when load fails on malformed input.
            props.load(fis);
        } finally {
            fis.close();
        }
        // Each key falls back to its default only when absent; a key present with an empty value
        // keeps the empty string, e.g. "LUser=" gives "" rather than "apus".
        this.localUser = (props.getProperty(ConfigFile.LOCAL_USER) == null) ? "apus" : props
                .getProperty(ConfigFile.LOCAL_USER);
        // Passwords go through decrypt only when present; a missing LPass yields the plain default
        // with no decryption, and any DesEncrypterException from decrypt propagates out of the
        // constructor.
        this.localPass = (props.getProperty(ConfigFile.LOCAL_PASS) == null) ? "apus" : (new DesEncrypter())
                .decrypt(props.getProperty(ConfigFile.LOCAL_PASS));
        this.remoteUser = (props.getProperty(ConfigFile.REMOTE_USER) == null) ? "" : props
                .getProperty(ConfigFile.REMOTE_USER);
        this.remotePass = (props.getProperty(ConfigFile.REMOTE_PASS) == null) ? "" : (new DesEncrypter())
                .decrypt(props.getProperty(ConfigFile.REMOTE_PASS));
        // Proxy and NTLM settings default to empty strings, so after construction these fields are
        // non-null until a setter stores null.
        this.pxHost = (props.getProperty(ConfigFile.PROXY_HOST) == null) ? "" : props.getProperty(ConfigFile.PROXY_HOST);
        this.pxPort = (props.getProperty(ConfigFile.PROXY_PORT) == null) ? "" : props.getProperty(ConfigFile.PROXY_PORT);
        this.pxUser = (props.getProperty(ConfigFile.PROXY_USER) == null) ? "" : props.getProperty(ConfigFile.PROXY_USER);
        this.pxNTLMDomain = (props.getProperty(ConfigFile.PROXY_NTLM_DOMAIN) == null) ? "" : props.getProperty(ConfigFile.PROXY_NTLM_DOMAIN);
        this.pxNTLMHost = (props.getProperty(ConfigFile.PROXY_NTLM_HOST) == null) ? "" : props.getProperty(ConfigFile.PROXY_NTLM_HOST);

        this.pxPass = (props.getProperty(ConfigFile.PROXY_PASS) == null) ? ""
                : (new DesEncrypter()).decrypt(props.getProperty(ConfigFile.PROXY_PASS));
        // bkpDays defaults to "5" and, like most settings, is returned and saved as text with no
        // validation.
        this.bkpDays = (props.getProperty(ConfigFile.BKP_DAYS) == null) ? "5" : props.getProperty(ConfigFile.BKP_DAYS);
        this.dialUpConn = (props.getProperty(ConfigFile.DIALUP_CONN) == null) ? "" : props
                .getProperty(ConfigFile.DIALUP_CONN);
        this.lockPort = (props.getProperty(ConfigFile.LOCK_PORT) == null) ? "57887" : props
                .getProperty(ConfigFile.LOCK_PORT);
        // When an existing file lacks this key the value is "0", while a newly created file starts
        // with "7200" from createNewConfFile.
        this.commConnTimeout = (props.getProperty(ConfigFile.COMM_CONN_TIMEOUT) == null) ? "0" : props
                .getProperty(ConfigFile.COMM_CONN_TIMEOUT);
        this.commSoTimeout = (props.getProperty(ConfigFile.COMM_SO_TIMEOUT) == null) ? "300" : props
                .getProperty(ConfigFile.COMM_SO_TIMEOUT);
        this.commEnv = (props.getProperty(ConfigFile.COMM_ENV) == null) ? "PROD" : props
                .getProperty(ConfigFile.COMM_ENV);
        this.partnershipXmlTimeOut = (props.getProperty(ConfigFile.PARTNERSHIP_XML_TIME_OUT) == null) ? "24" : props
                .getProperty(ConfigFile.PARTNERSHIP_XML_TIME_OUT);
        // new Boolean(String) is true only for "true" in any letter case, so "TRUE" gives true
        // while "yes", "1" or a missing key give false.
        this.debugEnabled = new Boolean(props.getProperty(ConfigFile.DEBUG_ENABLED)).booleanValue();
        this.useDialUp = new Boolean(props.getProperty(ConfigFile.USE_DIALUP)).booleanValue();
        this.usePartnershipXml = new Boolean(props.getProperty(
                ConfigFile.USE_PARTNERSHIP_XML)).booleanValue();
        this.useNTLMAuth = new Boolean(props.getProperty(ConfigFile.USE_NTLM_AUTH)).booleanValue();
        
        // Rewriting at once adds any missing keys with the defaults chosen above and re-encrypts
        // the passwords, so each load leaves a complete file; it also means construction can fail
        // on an unwritable directory even after reading succeeded.
        write();
    }

    /**
     * Method createNewConfFile.
     * 
     * @throws IOException
     *             , FileNotFoundException, DesEncrypterException
     */
    private void createNewConfFile() throws IOException, FileNotFoundException, DesEncrypterException  {
        // set default config
        this.localUser = "apus";
        // Every field must be non-null before write(), because Properties rejects null values with
        // a NullPointerException; each default here is therefore a string, possibly empty.
        this.localPass = "apus";
        this.remoteUser = "";
        this.remotePass = "";
        this.debugEnabled = false;
        this.pxHost = "";
        this.pxPort = "";
        this.pxUser = "";
        this.pxNTLMDomain = "";
        this.pxNTLMHost = "";
        
        this.pxPass = "";
        this.bkpDays = "5";
        this.useDialUp = false;
        this.dialUpConn = "";
        this.lockPort = "57887";
        this.commConnTimeout = "7200";
        this.commEnv = "PROD";
        this.commSoTimeout = "300";
        this.usePartnershipXml = false;
        this.partnershipXmlTimeOut = "24";
        this.useNTLMAuth = false;
        
        // The constructor then overwrites these fields from the file it reads, so these defaults
        // matter only as the file's initial content.
        write();
    }

    /**
     * Returns bkpDays.
     * 
     * @return String
     */
    public String getBkpDays() {
        return this.bkpDays;
    }

    /**
     * Returns commConnTimeout.
     * 
     * @return int
     */
    public int getCommConnTimeout() {
        // Non-numeric text, an empty string or a null field all raise NumberFormatException in
        // parseInt and yield 0; e.g. "7200" gives 7200 and "72s" gives 0.
        int retValue = 0;
        try {
            retValue = Integer.parseInt(this.commConnTimeout);
        } catch (NumberFormatException nfe) {
            retValue = 0;
        }
        return retValue;
    }

    /**
     * Returns commEnv.
     * 
     * @return String
     */
    public String getCommEnv() {
        return this.commEnv;
    }

    /**
     * Returns commSoTimeout.
     * 
     * @return int
     */
    public int getCommSoTimeout() {
        // Parses the same way as getCommConnTimeout; a non-numeric value here can only have come
        // from the file, since setCommSoTimeout replaces invalid input.
        int retValue = 0;
        try {
            retValue = Integer.parseInt(this.commSoTimeout);
        } catch (NumberFormatException nfe) {
            retValue = 0;
        }
        return retValue;
    }

    /**
     * Returns debugEnabled.
     * 
     * @return boolean
     */
    public boolean getDebugEnabled() {
        return this.debugEnabled;
    }

    /**
     * Returns dialUpConn.
     * 
     * @return String
     */
    public String getDialUpConn() {
        return this.dialUpConn;
    }

    /**
     * Returns localPass.
     * 
     * @return String
     */
    public String getLocalPass() {
        return this.localPass;
    }

    /**
     * Returns localUser.
     * 
     * @return String
     */
    public String getLocalUser() {
        return this.localUser;
    }

    /**
     * Returns lockPort.
     * 
     * @return String
     */
    public String getLockPort() {
        return this.lockPort;
    }

    /**
     * Returns pxHost.
     * 
     * @return String
     */
    public String getProxyHost() {
        return this.pxHost;
    }

    /**
     * Returns pxPass.
     * 
     * @return String
     */
    public String getProxyPass() {
        // Returns the decrypted proxy password; it is encrypted only when written to the file.
        return this.pxPass;
    }

    /**
     * Returns pxPort.
     * 
     * @return String
     */
    public String getProxyPort() {
        return this.pxPort;
    }

    /**
     * Returns pxUser.
     * 
     * @return String
     */
    public String getProxyUser() {
        return this.pxUser;
    }

    /**
     * Returns pxNTLMDomain.
     * 
     * @return String
     */
    public String getProxyNTLMDomain() {
        return this.pxNTLMDomain;
    }
    
    /**
     * Returns pxNTLMHost.
     * 
     * @return String
     */
    public String getProxyNTLMHost() {
        return this.pxNTLMHost;
    }
    
    /**
     * Returns remotePass.
     * 
     * @return String
     */
    public String getRemotePass() {
        return this.remotePass;
    }

    /**
     * Returns remoteUser.
     * 
     * @return String
     */
    public String getRemoteUser() {
        return this.remoteUser;
    }

    /**
     * Returns useDialUp.
     * 
     * @return boolean
     */
    public boolean getUseDialUp() {
        return this.useDialUp;
    }

    /**
     * Returns timeOutPartnershipXml.
     * 
     * @return String
     */
    public String getTimeOutPartnershipXml() {
        // Returned as the raw string; unlike the timeouts there is no parsing or fallback here, so
        // callers must handle non-numeric text.
        return this.partnershipXmlTimeOut;
    }

    /**
     * Returns usePartnershipXml.
     * 
     * @return boolean
     */
    public boolean getUsePartnershipXml() {
        return this.usePartnershipXml;
    }

    /**
     * Sets the bkpDays.
     * 
     * @param bkpDays
     *            The bkpDays to set
     */
    public void setBkpDays(String bkpDays) {
        // Setters store values without checking; a null passed here makes the next write() fail
        // with a NullPointerException from Properties.setProperty.
        this.bkpDays = bkpDays;
    }

    /**
     * 
     * Sets debugEnabled.
     * 
     * @param debugEnabled
     *            The debugEnabled to set
     */
    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Sets the dialUpConn.
     * 
     * @param dialUpConn
     *            The dialUpConn to set
     */
    public void setDialUpConn(String dialUpConn) {
        this.dialUpConn = dialUpConn;
    }

    /**
     * Sets the localPass.
     * 
     * @param localPass
     *            The localPass to set
     */
    public void setLocalPass(String localPass) {
        // Expects the plain password; write() encrypts it for the file.
        this.localPass = localPass;
    }

    /**
     * Sets the localUser.
     * 
     * @param localUser
     *            The localUser to set
     */
    public void setLocalUser(String localUser) {
        this.localUser = localUser;
    }

    /**
     * Sets the lockPort.
     * 
     * @param lockPort
     *            The lockPort to set
     */
    public void setLockPort(String lockPort) {
        this.lockPort = lockPort;
    }

    /**
     * Sets the pxHost.
     * 
     * @param pxHost
     *            The pxHost to set
     */
    public void setProxyHost(String pxHost) {
        this.pxHost = pxHost;
    }

    /**
     * Sets the pxPass.
     * 
     * @param pxPass
     *            The pxPass to set
     */
    public void setProxyPass(String pxPass) {
        this.pxPass = pxPass;
    }

    /**
     * Sets the pxPort.
     * 
     * @param pxPort
     *            The pxPort to set
     */
    public void setProxyPort(String pxPort) {
        this.pxPort = pxPort;
    }

    /**
     * Sets the pxUser.
     * 
     * @param pxUser
     *            The pxUser to set
     */
    public void setProxyUser(String pxUser) {
        this.pxUser = pxUser;
    }

    /**
     * Sets the pxNTLMDomain.
     * 
     * @param pxNTLMDomain
     *            The pxNTLMDomain to set
     */
    public void setProxyNTLMDomain(String pxNTLMDomain) {
        this.pxNTLMDomain = pxNTLMDomain;
    }

    /**
     * Sets the pxNTLMHost.
     * 
     * @param pxNTLMHost
     *            The pxNTLMHost to set
     */
    public void setProxyNTLMHost(String pxNTLMHost) {
        this.pxNTLMHost = pxNTLMHost;
    }
    
    /**
     * Sets the remotePass.
     * 
     * @param remotePass
     *            The remotePass to set
     */
    public void setRemotePass(String remotePass) {
        this.remotePass = remotePass;
    }

    /**
     * Sets the remoteUser.
     * 
     * @param remoteUser
     *            The remoteUser to set
     */
    public void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    /**
     * Sets the useDialUp.
     * 
     * @param useDialUp
     *            The useDialUp to set
     */
    public void setUseDialUp(boolean useDialUp) {
        this.useDialUp = useDialUp;
    }

    /**
     * Sets the timeOutPartnershipXml.
     * 
     * @param timeOutPartnershipXml
     *            The timeOutPartnershipXml to set
     */
    public void setTimeOutPartnershipXml(String timeOutPartnershipXml) {
        this.partnershipXmlTimeOut = timeOutPartnershipXml;
    }

    /**
     * Sets the usePartnershipXml.
     * 
     * @param usePartnershipXml
     *            The usePartnershipXml to set
     */
    public void setUsePartnershipXml(boolean usePartnershipXml) {
        this.usePartnershipXml = usePartnershipXml;
    }

    /**
     * Returns NTLM Authentication.
     * 
     * @return boolean
     */
    public boolean getUseNTLMAuth() {
        return this.useNTLMAuth;
    }

    /**
     * Set NTLM Authentication.
     * 
     * @param useNTLMAuth
     *            The useNTLMAuth to set
     */
    public void setUseNTLMAuth(boolean useNTLMAuth) {
        this.useNTLMAuth = useNTLMAuth;
    }

    /**
     * Set commSoTimeout
     * 
     * @param timeOut
     *            The commSoTimeout to set
     */
    public void setCommSoTimeout(String timeOut) {
        // Only values that parse as an int are kept; e.g. "600" is stored as "600", while "abc" or
        // null stores the default "300".
        try {
            Integer.parseInt(timeOut);
            this.commSoTimeout = timeOut;
        } catch (NumberFormatException nfe) {
            this.commSoTimeout = "300";
        }
    }

    /**
     * Write the info to the file
     * 
     * @throws IOException
     *             , FileNotFoundException, DesEncrypterException
     */
    public void write() throws IOException, FileNotFoundException , DesEncrypterException{
        // Builds a fresh Properties from the fields, so any key in the file that this class does
        // not know is dropped on each save.
        final String fullName = new StringBuffer(System.getProperty("user.dir"))
                .append(File.separator).append(CONF_FILE_NAME)
                .toString();
        final File confFile = new File(fullName);
        final Properties prop = new Properties();
        prop.setProperty(ConfigFile.LOCAL_USER, this.localUser);
        // A new DesEncrypter is created for each password, and the file receives only the
        // encrypted form.
        prop.setProperty(ConfigFile.LOCAL_PASS, (new DesEncrypter())
                .encrypt(this.localPass));
        prop.setProperty(ConfigFile.REMOTE_USER, this.remoteUser);
        prop.setProperty(ConfigFile.REMOTE_PASS, (new DesEncrypter())
                .encrypt(this.remotePass));
        // Booleans are written as "true" or "false", which the constructor's Boolean parsing reads
        // back unchanged.
        prop.setProperty(ConfigFile.DEBUG_ENABLED, new Boolean(
                this.debugEnabled).toString());
        prop.setProperty(ConfigFile.PROXY_HOST, this.pxHost);
        prop.setProperty(ConfigFile.PROXY_PORT, this.pxPort);
        prop.setProperty(ConfigFile.PROXY_USER, this.pxUser);
        prop.setProperty(ConfigFile.PROXY_NTLM_DOMAIN, this.pxNTLMDomain);
        prop.setProperty(ConfigFile.PROXY_NTLM_HOST, this.pxNTLMHost);
        
        prop.setProperty(ConfigFile.PROXY_PASS, (new DesEncrypter())
                .encrypt(this.pxPass));
        prop.setProperty(ConfigFile.BKP_DAYS, this.bkpDays);
        prop.setProperty(ConfigFile.USE_DIALUP, new Boolean(this.useDialUp)
                .toString());
        prop.setProperty(ConfigFile.DIALUP_CONN, this.dialUpConn);
        prop.setProperty(ConfigFile.LOCK_PORT, this.lockPort);
        prop.setProperty(ConfigFile.COMM_CONN_TIMEOUT, this.commConnTimeout);
        prop.setProperty(ConfigFile.COMM_SO_TIMEOUT, this.commSoTimeout);
        prop.setProperty(ConfigFile.COMM_ENV, this.commEnv);
        prop.setProperty(ConfigFile.USE_PARTNERSHIP_XML,
                            new Boolean(this.usePartnershipXml).toString());
        prop.setProperty(ConfigFile.PARTNERSHIP_XML_TIME_OUT,
                this.partnershipXmlTimeOut);
        prop.setProperty(ConfigFile.USE_NTLM_AUTH,
                new Boolean(this.useNTLMAuth).toString());        
        
        // The file is opened only once every value is ready, and closed even when store fails.
        final FileOutputStream fos = new FileOutputStream(confFile);
        try {
            // store writes the empty header as a comment line, then a timestamp comment, then the
            // entries; the previous content was already truncated when the stream was opened.
            prop.store(fos, "");
        } finally {
            fos.close();
        }
    }
}
