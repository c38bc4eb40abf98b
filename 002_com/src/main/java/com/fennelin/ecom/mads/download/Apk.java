/*
 * Describes an APK to download, parsed from an ad URI's query parameters. It is Serializable so it
 * can travel to the download service as an Intent extra. Its identity rests on realUri alone.
 */
package com.fennelin.ecom.mads.download;

import android.net.Uri;

import com.fennelin.ecom.mads.util.LogUtils;

import java.io.Serializable;

/**
 * APK 
 * 
 */
public class Apk implements Serializable {
	
	private static final long serialVersionUID = -8291262909723088402L;
	private String name;
	private String pkName; 
	private String adId;
	private String realUri;
	
	public static Apk fromUri(Uri uri){
		Apk apk = new Apk();
		apk.setAdId(uri.getQueryParameter("fennelin_adId"));
		apk.setPkgName(uri.getQueryParameter("fennelin_pkNname"));
		// A missing or non-numeric length parameter leaves fixLen at 0, which keeps the full URI.
		int fixLen = 0;
		try {
			fixLen = Integer.parseInt(uri.getQueryParameter("fennelin_length"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String uriStr = uri.toString();
		if (LogUtils.isDebug()) {
			LogUtils.d("Apk", "before uri "+uriStr);
		}
		// With a 60-character URI and fennelin_length 40, realUri becomes the first 40 characters;
		// a length of 0 or of 61 keeps the whole string.
		if(fixLen != 0 && fixLen != uriStr.length()+1)
			apk.realUri = uriStr.substring(0,fixLen);
		else {
			apk.realUri = uriStr;
		}
		
		if (LogUtils.isDebug()) {
			LogUtils.d("Apk", "AdId = "+apk.getAdId() + " pkName = " +apk.getPkgName()+" real uri = "+apk.getRealUri());
		}
		// The name is the text after the last slash, so ".../files/game.apk" gives "game.apk";
		// with no slash, lastIndexOf returns -1 and the whole URI is used.
		apk.name = apk.realUri.substring(apk.realUri.lastIndexOf("/")+1);
		return apk;
	}
	
	public String getName() {
		// Appends ".apk" when it is missing, so "game" is returned as "game.apk".
		if(name.endsWith(".apk"))
			return name;
		else {
			return name+".apk";
		}
	}

	public void setName(String name) {
		this.name = name;
	}


	public String getRealUri() {
		return realUri;
	}

	public String getAdId() {
		return adId;
	}
	
	public void setAdId(String adId) {
		this.adId = adId;
	}
	
	public String getPkgName() {
		return pkName;
	}
	
	public void setPkgName(String pkName) {
		this.pkName = pkName;
	}

	/**
	 * Two Apks with the same realUri are equal regardless of name, package or ad id, which lets
	 * DownloadTask equality and the download queue treat them as one download.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((realUri == null) ? 0 : realUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Apk other = (Apk) obj;
		if (realUri == null) {
			if (other.realUri != null)
				return false;
		} else if (!realUri.equals(other.realUri))
			return false;
		return true;
	}
}
