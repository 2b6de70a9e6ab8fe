package main;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.swing.JOptionPane;

public class DataConnector {
	/*
	 * this class will handle all connections with the servers.
	 */
	
	private String baseUrl;
	private String cookie;
	private URL completeUrl;
	private DataOutputStream printout;
	private long lastDialogShowing;
	
	public DataConnector(String baseUrl) {
		/*
		 * constructor of the http connector.
		 * requires the basepath to all server scripts.
		 * trailing '\'-signs are removed and a '/' is added if the path doesn't already end with one.
		 */
		this.cookie = "";
		this.baseUrl = "http://localhost/";
		this.lastDialogShowing = 0;
		while (baseUrl.endsWith("\\")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl.concat("/");
		}
		this.baseUrl = baseUrl;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public void setBaseUrl(String baseUrl) {
		//removes all '\'-signs at the end and replaces them with '/' as a script-friendlier directory-seperator symbol.
		//if there are no signs for any kind of directory there the '/' will get added to indicate the root directory.
		while (baseUrl.endsWith("\\")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl.concat("/");
		}
		this.baseUrl = baseUrl;
	}
	
	/*
	 * sendData
	 * sends a POST to dataTargetFile with dataString as the message
	 * retrieves answer from the server and returns it.
	 * on failure the error is printed, shown in a dialog at most once a minute,
	 * and whatever was read so far is returned.
	 */
	public String sendData(String dataTargetFile,String dataString)
	{
		String resultString = "";
		String tempStr;
		try {
			completeUrl = new URL(baseUrl + dataTargetFile);
			URLConnection urlConn = completeUrl.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (cookie != "")
				urlConn.setRequestProperty("Cookie", cookie);
			
			if (dataString != "") {
				printout = new DataOutputStream(urlConn.getOutputStream());
				printout.writeBytes(dataString);
				printout.flush ();
				printout.close();//finished sending data
			}
			String tempCookie = urlConn.getHeaderField("Set-Cookie");
			if ((tempCookie != null) && !tempCookie.isEmpty())
				cookie = tempCookie;
			try (BufferedReader input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()))) {
				while ((tempStr = input.readLine()) != null)
					resultString = resultString.concat(tempStr);
			}
		} catch (Exception ex) {
			System.out.println("send error: " + ex.getMessage());
    		if (lastDialogShowing < (new Date().getTime() - 60000)) {
    			JOptionPane.showMessageDialog(null, ex.getMessage(), "Connection Error",
    				JOptionPane.ERROR_MESSAGE);
    			lastDialogShowing = new Date().getTime();
    		}
		}
		return resultString;
	}
	
	public String getData(String dataSourceFile)
	{
		return sendData(dataSourceFile, "");
	}
}
