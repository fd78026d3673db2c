/*
 * Captures a server entry's settings when constructed and keeps them fixed; only state can change
 * afterwards. The media kind is derived once from the url by FileUtils.getUrlKind. toContentInfo
 * rebuilds a ServerConfig from the url, port, account and password, leaving out the name and the
 * flags stored as index.
 */
package app.book;

import java.io.Serializable;

import app.model2.ServerConfig;
import app.util2.FileUtils;

public abstract class StoredItem implements Serializable {
	private final int index;
    private final int mediaType;
    private final int order;
    
    private final String account;
    private final String name;
    private final String extra;
    private final String url;
    
    private int state = 0;
    
    public StoredItem(String name, ServerConfig conf) {
    	index = conf.getFlags();
    	this.name = name;
		url = conf.getUrl();
    	order = conf.getPort();
    	account = conf.getAccount();
    	extra = conf.getPassword();
    	mediaType = FileUtils.getUrlKind(url);
    }

    public String getName() {
    	return name;
    }

    public int getIndex() {
    	return index;
    }
    
    public int getMediaType() {
    	return mediaType;
    }

    public ServerConfig toContentInfo() {
    	return new ServerConfig(url, order, account, extra);
    }
    
    public int getState() {
        return state;
    }
    
    public void setState(int state) {
        this.state = state;
    }
}
