/*
 * Answers device and app queries for the rest of the program, reaching the platform through the
 * activity returned by MainActivity.getInstance(). Package lookups share one map from package name
 * to AppInfo. The first lookup fills it from the package manager's non-system applications, and it
 * is never refreshed afterwards. Other methods read display density, OS release, ANDROID_ID,
 * locale language and total memory, derive a country code, or open a URL with an ACTION_VIEW
 * intent.
 */
package com.lorrario;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorrario.hero.MainActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AndroidPackageInfo {

	/**
	 * Per-package record from the scan. The launch intent is null for a package with no launcher
	 * activity, and mBuild holds the package's versionCode.
	 */
	private class AppInfo {
		String mPackageName;
		Intent mLaunchIntent;
		boolean mInstalled;
		int mBuild;

		public AppInfo(String packageName, Intent launchIntent, boolean installed, int build) {
			mPackageName = packageName;
			mLaunchIntent = launchIntent;
			mInstalled = installed;
			mBuild = build;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public boolean isInstalled() {
			return mInstalled;
		}

		public void setInstalled(boolean installed) {
			mInstalled = installed;
		}

		public int getBuild() {
			return mBuild;
		}

		public Intent getLaunchIntent() {
			return mLaunchIntent;
		}

		public void setLaunchIntent(Intent intent) {
			mLaunchIntent = intent;
		}
	}

	/**
	 * Stays null until the first package query, and enumerateInstalledApplications uses that null
	 * to build the map only once.
	 */
	private HashMap<String, AppInfo> mInstalledPackages = null;

	/**
	 * The map is assigned before the scan starts. An exception partway through therefore leaves it
	 * partly filled, and later calls do not rescan.
	 */
	private void enumerateInstalledApplications() {
		if (mInstalledPackages == null) {
			mInstalledPackages = new HashMap<String, AppInfo>();

			try {
				PackageManager pm = MainActivity.getInstance().getPackageManager();
				List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
				for (ApplicationInfo packageInfo : packages) {
					String packageName = packageInfo.packageName;

					/* Skip system applications */
					if ((packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
						continue;
					}

					// Each remaining package is looked up again by name to get its versionCode.
					addInstalledPackageInfo(packageName);
				}
			} catch (Exception e) {
				Log.d("AndroidPackageInfo", "error", e);
			}
		}
	}

	/**
	 * Queries PackageInfo with no flags for the version, then adds or replaces the entry. If the
	 * name is no longer known, NameNotFoundException removes any entry already stored under it.
	 */
	private void addInstalledPackageInfo(String packageName) {
		try {
			PackageManager pm = MainActivity.getInstance().getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
			AppInfo appInfo = new AppInfo(packageName, pm.getLaunchIntentForPackage(packageName), true, pInfo.versionCode);
			mInstalledPackages.put(packageName, appInfo);
			Log.d("AndroidPackageInfo", "Found application: " + packageName + " version: " + Integer.toString(pInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			mInstalledPackages.remove(packageName);
		} catch (Exception e) {
			Log.d("AndroidPackageInfo", e.toString());
		}
	}

	/**
	 * Runs the one-time scan, then checks membership. System and updated-system apps were skipped,
	 * so they report false even when present.
	 */
	public boolean AndroidPackageInfo_isPackageInstalled(String packageName) {
		enumerateInstalledApplications();
		try {
			AppInfo appInfo = mInstalledPackages.get(packageName);
			Log.d("AndroidPackageInfo", "Package " + packageName + " : " + Boolean.toString(appInfo != null));
			return (appInfo != null);
		} catch (Exception e) {
			Log.d("AndroidPackageInfo", e.toString());
		}

		return false;
	}

	/**
	 * Returns the versionCode recorded during the scan, or 0 when the package is not in the map. A
	 * result of 0 can therefore mean either case.
	 */
	public int AndroidPackageInfo_getPackageBuildVersion(String packageName) {
		enumerateInstalledApplications();
		try {
			AppInfo appInfo = mInstalledPackages.get(packageName);
			return (appInfo != null) ? appInfo.getBuild() : 0;
		} catch (Exception e) {
			Log.d("AndroidPackageInfo", e.toString());
		}

		return 0;
	}

	/**
	 * Fills a fresh DisplayMetrics from the default display on every call. xdpi is physical pixels
	 * per inch along the horizontal axis.
	 */
	public float getXdpi() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.xdpi;
	}

	public float getYdpi() {
		DisplayMetrics dm = new DisplayMetrics();
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.ydpi;
	}

	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * ANDROID_ID may be null. The log substitutes the text null, but the caller still receives
	 * null.
	 */
	public String getDeviceID() {
		String android_id = Settings.Secure.getString(MainActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID); 
		Log.d("AndroidPackageInfo", "Android ID: " + (android_id==null?"null":android_id));

		return android_id;
	}

	/**
	 * Returns only the language part of the default locale, for example en for en_US.
	 */
	public String getLocale() {
		Locale current = Locale.getDefault();
		return current.getLanguage();
	}
	
	/**
	 * Uri.parse does no validation. startActivity throws ActivityNotFoundException when no app
	 * handles the intent.
	 */
	public void startExternal(String url) {
		Log.i("AndroidPackageInfo", "start external " + url);
	   	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    MainActivity.getInstance().startActivity(browserIntent);
	}
	
    /**
     * Tries three sources in order and stops at the first non-empty result: the SIM country, then
     * the network country, then reverse geocoding of the freshest last-known location. Every
     * failure is swallowed, so callers may get a code, an empty string or null. Telephony returns
     * lowercase codes such as us, while Geocoder returns uppercase ones such as US.
     */
    public String getDeviceCountry() {
        String countryCode = "";
 
        try {
            TelephonyManager tm = (TelephonyManager) MainActivity.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getSimCountryIso();
        } catch (Exception e) {
        }
         
        if (countryCode == null || countryCode.isEmpty()) {
            try {
                TelephonyManager tm2 = (TelephonyManager) MainActivity.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = tm2.getNetworkCountryIso();
            } catch (Exception e) {
            }
             
            if (countryCode == null || countryCode.isEmpty()) {
                try {
                    LocationManager lm = (LocationManager) MainActivity.getInstance().getSystemService(Context.LOCATION_SERVICE);
                     
                    // Each provider check has its own try, so a failure in one still lets the
                    // other be used.
                    boolean gps_enabled = false;
                    boolean network_enabled = false;
                     
                    try {
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }
                     
                    try {
                        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }
 
                    Location gps_loc = null;
                    Location network_loc = null;
                    Location final_loc = null;
                    
		    		if (gps_enabled) {
		    			gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		    		}
		    		
		    		if (network_enabled) {
		    			network_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    		}
		    		
		    		// When both fixes exist, the later one by getTime wins, and a tie goes to the
		    		// network fix.
		    		if (gps_loc != null && network_loc != null) {
		            	if (gps_loc.getTime() > network_loc.getTime()) {
		            		final_loc = gps_loc;
		            	} else {
		            		final_loc = network_loc;
		            	}
		            } else {
		            	if (gps_loc != null) {
		            		final_loc = gps_loc;
		            	} else if (network_loc != null) {
		            		final_loc = network_loc;
		            	}
		            }
                    
                    if (final_loc != null) {
                        Geocoder gcd = new Geocoder(MainActivity.getInstance());
                        // Asks for at most one address. Geocoder blocks while it looks up, often
                        // over the network, so this branch can stall the calling thread.
                        List<Address> addresses = gcd.getFromLocation(final_loc.getLatitude(), final_loc.getLongitude(), 1);
                        
                        if (addresses != null && !addresses.isEmpty()) {
                            countryCode = addresses.get(0).getCountryCode();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
         
        return countryCode;
    }

    /**
     * Reports total RAM in bytes, or -1 when /proc/meminfo cannot be read on the older path.
     */
    public long getDeviceMemory()
    {	
		long memTotal;

		// From API 16, ActivityManager exposes totalMem directly. Earlier releases fall back to
		// the kernel's meminfo file.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    ActivityManager am = (ActivityManager) MainActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		    ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		    am.getMemoryInfo(outInfo);
		    memTotal = outInfo.totalMem;
		} else {
		    String memInfoPath = "/proc/meminfo";

			try {
				FileReader fileReader = new FileReader(memInfoPath);
				BufferedReader reader = new BufferedReader(fileReader, 8192);
				// Only the first line is read, expected as MemTotal: 2048000 kB. Splitting on
				// whitespace puts the kB count in fields[1], so 2048000 becomes 2097152000 bytes.
				String firstLine = reader.readLine();
				String[] fields = firstLine.split("\\s+");
				for (String field : fields) {
					// Logs each field, using the whole first line as the tag.
					Log.i(firstLine, field + "\t");
				}
				// The size is read as a long, so 2048000 * 1024 and more do not overflow.
				memTotal = Long.parseLong(fields[1]) * 1024;
				reader.close();
			} catch (IOException e) {
				memTotal = -1;
			}
		}
	
		return memTotal;
	}
}
