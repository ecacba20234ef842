package com.cyreno.sfl.common;

import android.util.Log;

import com.cyreno.sfl.animation.RandomUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One-stop shopping to make sure cross promo is set up properly.  Enables/Disables 
 * Congrats and Tray promo, verifies that individual promo apps should be displayed.
 */
public class CrossPromo {
	
	private static final int MAX_TRAY_ICON_COUNT = 5;
	                                   
	/**
	 * Created lazily. Only instance() is synchronized.
	 */
	private static CrossPromo self = null;
	
	private boolean initialized = false;
	
	private boolean isTrayEnabled = false;
	private boolean isCongratsEnabled = false;
	private boolean liveCrossPromoValues = false;
	
	private String trayContentsString = "";
	private String congratsContentsString = "";
	
	/**
	 * Null until init(). addTapdaqCrossPromoButton, sortTapdaqTrayButtons and isUsingTapdaq
	 * require init first.
	 */
	private List<CrossPromoButtonData> tapdaqButtonList;
	private List<CrossPromoButtonData> allButtonList;
	
	  public static synchronized CrossPromo instance()
	  {
	    if (self == null)
	    {
	      self = new CrossPromo();
	    }
	    return self;
	  }
	  
	  private CrossPromo()
	  {
		 
	  }
	  
	public void init(boolean isTrayEnabled, boolean isCongratsEnabled, String trayData, String congratsData, List<CrossPromoButtonData> data) {
		
		initialized = true;
		this.isTrayEnabled = isTrayEnabled;
		this.isCongratsEnabled = isCongratsEnabled;
		this.trayContentsString = trayData;
		this.congratsContentsString = congratsData;
		// The caller's list is kept, not copied, and unsupported entries are removed from it
		// below.
		this.allButtonList = data;
		
		tapdaqButtonList = new ArrayList<CrossPromoButtonData>();
		
		// Remove apps that are not supported on this device.
		List<CrossPromoButtonData> buttonsToRemove = new ArrayList<CrossPromoButtonData>();
		for (CrossPromoButtonData buttonData : allButtonList) {
			if (!buttonData.isSupportedOnDevice()) {
				buttonsToRemove.add(buttonData);
			}
		}
		allButtonList.removeAll(buttonsToRemove);
		
		// If the tray is enabled and no tray button remains hide the tray.
		if (isTrayEnabled && getTrayButtons().isEmpty()) {
			this.isTrayEnabled = false;
		}
	}


	public boolean isTrayEnabled() {
		return this.isTrayEnabled;
	}
	
	public boolean isCongratsEnabled() {
		return this.isCongratsEnabled;
	}
	
	/*
	 * Get/Set whether live cross promo values are in use.
	 */
	public boolean isUsingLiveCrossPromoValues() {
		return this.liveCrossPromoValues;
	}
	
	public void setCrossPromoLiveValuesStatus(boolean status) {
		this.liveCrossPromoValues = status;
	}
	
	/*
	 * Tray buttons come either from the tray contents string or from Tapdaq.
	 */
	public List<CrossPromoButtonData> getTrayButtons() {
		
		List<CrossPromoButtonData> array = new ArrayList<CrossPromoButtonData>();
		if (initialized && isTrayEnabled()) {
			try {
				if (isUsingTapdaq()) {
					// The Tapdaq list is returned as is. It is not filtered by type and not capped
					// at MAX_TRAY_ICON_COUNT.
					array = tapdaqButtonList;
				} else {
					 
					// Space-separated keys. Key order sets tray order. Empty tokens from repeated
					// spaces are skipped.
					String[] appKeys = trayContentsString.split(" ");
					for (String key : appKeys) {
						
						key = key.trim();
						if (key.length() > 0) {
							for (CrossPromoButtonData buttonData : allButtonList) {
								if (key.equals(buttonData.getAppNameKey()) && buttonData.isTypeTray()) {
									
									array.add(buttonData);
		
									// only MAX number of elements allowed for the slide out tray.
									if (array.size() == MAX_TRAY_ICON_COUNT) {
										return array;
									}
									// only the first matching button per key
									break;
								}
							}
						}
					}
				}
			} 
			catch (Throwable t) {
				Log.i("CrossPromo", "Exception", t);
			}
		} 
		return array;
	}
	
	public void addTapdaqCrossPromoButton(CrossPromoButtonData buttonData) {
		
		tapdaqButtonList.add(buttonData);
	}
	
	public void sortTapdaqTrayButtons() {
		
		Collections.sort(tapdaqButtonList, new Comparator<CrossPromoButtonData>() {
			
			@Override
			public int compare(CrossPromoButtonData buttonOne, CrossPromoButtonData buttonTwo) {
				// Ascending by forced tray position.
				return buttonOne.getForcedTrayPosition() - buttonTwo.getForcedTrayPosition();
			}
		});
	}
	
	public boolean isUsingTapdaq() {
		return (tapdaqButtonList.size() > 0);
	}
	
	/*
	 * The tray is taken over when exactly one tray app has a display name.
	 */
	public boolean isTrayTakenOver() {
		
		boolean takenOver = false;
		String trayAppText = this.getTrayTakeoverText();
		if (!trayAppText.equals("")) {
			takenOver = true;
		}

		return takenOver;
	}
	
	/*
	 * Returns the display name of the only tray app that has one, or "" otherwise.
	 */
	public String getTrayTakeoverText() {
		
		String text = "";
		
		// Should only be one in tray if tray is taken over.
		if(getTrayButtons().size() > 0) {
			for (CrossPromoButtonData buttonData : getTrayButtons()) {
				if (!buttonData.isDisplayNameEmpty()) {
					// A second app with a display name means no takeover, so "" is returned.
					if (text.equals("")) {
						text = buttonData.getAppDisplayName();
					}
					else {
						return "";
					}
				}
			}
		}
		
		return text;
	}

	/*
	 * List of congrats cross promo apps named in the congrats contents string.
	 */
	public List<CrossPromoButtonData> getCongratsAppsList() {
		
		List<CrossPromoButtonData> array = new ArrayList<CrossPromoButtonData>();
		
		if (initialized && isCongratsEnabled()) {
			try {
				String[] appKeys = congratsContentsString.split(" ");
				for (String key : appKeys) {
					
					key = key.trim();
					if (key.length() > 0) {
						for (CrossPromoButtonData buttonData : allButtonList) {
							// Unlike the tray, every matching button is added, with no cap. A
							// repeated key adds its buttons again.
							if (key.equals(buttonData.getAppNameKey()) && buttonData.isTypeCongrats()) {
									
								array.add(buttonData);
							}
						}
					}
				}
			} 
			catch (Throwable t) {
				Log.i("CrossPromo", "Exception", t);
			}
		} 
		return array;
	}

	/*
	 * Randomly picks one of the congrats apps that should be shown on the
	 * congratulations dialog.
	 */
	public CrossPromoButtonData getCongratsButton() {
		
		List<CrossPromoButtonData> validApps = new ArrayList<>();
		
		List<CrossPromoButtonData> apps = getCongratsAppsList();
		for (CrossPromoButtonData buttonData : apps) {
			
			if (buttonData.shouldShowOnCongrats()) {
				
				validApps.add(buttonData);
			}
		}
		
		return  RandomUtil.getRandomListEntry(validApps);
	}

}
