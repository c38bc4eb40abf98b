/*
 * Holds the fields of one randomly chosen interstitial ad, with equality and hashing decided by id
 * alone.
 */
package com.fennelin.ecom.mads;

public class RandomInterstitialAdBean {

	private int id;

	private int adType;

	private int adStyle;

	private String adId;
	
	private String key;
	
	private String landingPage;
	
	private String publisherId;
	
	private String imageUrl;

	/**
	 * Shows only id and adId.
	 */
	@Override
	public String toString() {
		return "RandomInterstitialAdBean{" +
				"id=" + id +
				", adId='" + adId + '\'' +
				'}';
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public int getAdStyle() {
		return adStyle;
	}

	public void setAdStyle(int adStyle) {
		this.adStyle = adStyle;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLandingPage() {
		return landingPage;
	}

	public void setLandingPage(String landingPage) {
		this.landingPage = landingPage;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		// Hashes only id so it agrees with equals; e.g. id 7 gives 31 * 1 + 7 = 38.
		result = prime * result + this.id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance is never equal to this one; the
		// isInstance test after it always passes once this check does.
		if (obj.getClass() != this.getClass())
			return false;
		if (!RandomInterstitialAdBean.class.isInstance(obj))
			return false;
		if (obj == this)
			return true;
		// The same id means equal regardless of the other fields; for different ids the identity
		// check above has already failed, so they are unequal.
		if (((RandomInterstitialAdBean) obj).getId() == this.getId())
			return true;
		return super.equals(obj);
	}

}
