/*
 * Serializable server connection settings: a base URL, a port, an account and a password. buildUri
 * joins the base URL with a path and rebuilds the result as a URI carrying the configured port.
 * String getters return empty for unset values.
 */
package app.model2;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import static app.util2.FileUtils.joinPath;
import static app.util2.StringUtils.nullToEmpty;

// 服务器配置项
public class ServerConfig implements Serializable
{
    private String url;
    private String account;
    private String password;
    private int port;
    
    /**
     * The no-argument form starts with port 80. The four-argument form keeps whatever port it is
     * given, including a negative one, which buildUri treats as "no override".
     */
    public ServerConfig()
    {
        port = 80;
    }
    
    public ServerConfig(String pUrl, int pPort, String pAccount, String pPassword)
    {
        populate(pUrl, pPort, pAccount, pPassword);
    }
    
    private void populate(String pUrl, int pPort, String pAccount, String pPassword)
    {
        url = pUrl;
        port = pPort;
        account = pAccount;
        password = pPassword;
    }

    public String getAccount()
    {
        return nullToEmpty(account);
    }

    public int getFlags()
    {
        return 0;
    }

    public URI buildUri(String pPath)
    {
        URI zUri = null;
        
        try
        {
            URL      zUrl     = new URL(joinPath(url, pPath));
            
            // a negative port adds none: the URI keeps the URL's own port, if it has one
            if (port < 0)
                zUri = new URI(zUrl.getProtocol(), null,           zUrl.getHost(), zUrl.getPort(), zUrl.getPath(), zUrl.getQuery(), null);
            else
                zUri = new URI(zUrl.getProtocol(), null,           zUrl.getHost(), port, zUrl.getPath(), zUrl.getQuery(), null);
        }
        catch (MalformedURLException | URISyntaxException e)
        {
        }
        
        return zUri;
    }

    public String getPassword()
    {
        return nullToEmpty(password);
    }

    public int getPort()
    {
        return port;
    }

    public String getUrl()
    {
        return nullToEmpty(url);
    }

    public void setAccount(String pAccount)
    {
        account = pAccount;
    }

    public void setPassword(String pPassword)
    {
        password = pPassword;
    }

    public void setPort(int pPort)
    {
        port = pPort;
    }

    public void setUrl(String pUrl)
    {
        url = pUrl;
    }

    @Override
    public String toString()
    {
        return "{ url=" + getUrl()
                + ", portNo=" + getPort()
                + ", account=" + getAccount()
                + ", password=" + getPassword() + " }";
    }
}
