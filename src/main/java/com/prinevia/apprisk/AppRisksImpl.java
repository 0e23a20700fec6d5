package com.prinevia.apprisk;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.prinevia.CachedAppRisk;
import com.prinevia.AppRiskCache;
import com.prinevia.LookupTask;
import com.prinevia.QueryTask;
import com.prinevia.TrendingQueryTask;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskListener;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskQueryResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRisks;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AppRisksImpl implements AppRisks {

    public Context context;

    public AppRisksImpl(Context mContext) {
        this.context = mContext;
    }



    public final List<AppRiskListener> listeners = new ArrayList<AppRiskListener>();

    @Override
    public void addListener(AppRiskListener appRiskListener) {
        // make sure that we don't add duplicate
        // listeners so that we don't get callbacks
        // multiple times.
        synchronized (listeners) {
            if (!listeners.contains(appRiskListener)) {
                listeners.add(appRiskListener);
            }
        }
    }

    public AppRisk getCached(String packageName) {
        final AppRiskCache cache = new AppRiskCache(
                context, packageName);
        return cache.get();
    }

    @Override
    public synchronized AppRiskLevel getOverallRiskLevel() {
        return overallRiskLevel;
    }

    public boolean isEnabled() {
        return ZipsStatistics.getBooleanStat("STAT_APPRISK_ENABLED", false);
    }
    
    @Override
    public Future<List<AppRisk>> lookup(String packageName, AppRiskLookupResult appRiskResult) {


    	List<AppRiskLookupResult> appRiskResults = new ArrayList<AppRiskLookupResult>();
        
    	
    	//current single result listener
    	appRiskResults.add(appRiskResult);
    	

    	//if we don't already have cached result, we go through the all results to invoke listeners
    	if (getCached(packageName) == null) {
    		appRiskResults.add(resultForwarder);
    	}
    	return executorService.submit(new LookupTask(context, packageName, appRiskResults));

    }


    /**
     * Looks up the risk of a newly installed or updated package.
     *
     * @param pkgName
     */
    public void packageInstalled(String pkgName) {
        if (!ZDetectionInternal.hasAuthToken(context)
                || !isEnabled()
                || ApkUtil.isSystemApp(context, pkgName)
                || TextUtils.equals(pkgName, context.getPackageName())) {
            return;
        }

        // we don't want to query For the same APK version twice
        final AppRiskCache cache = new AppRiskCache(
                context, pkgName);
        final AppRisk appRisk = cache.get();

        if ((appRisk != null)
                && (appRisk.getReportDate() >= ApkUtil.getInstallUpdateDate(
                context, pkgName))) {
            return; // updating time shows we already scanned this APK
            // version.
        }else{
    	//Clearing the cache with the entry with packageName is fresh install
        	cache.remove();
        }
        
        AppRiskLookupResult result = new AppRiskLookupResult() {
            @Override
            public void onResult(AppRisk appRisk) {

                // update overall risk level based on app
                // risk.

                synchronized (AppRisksImpl.this) {
                    if (appRisk.getPrivacyRisk().ordinal() > getOverallRiskLevel()
                            .ordinal()) {
                        overallRiskLevel = appRisk.getPrivacyRisk();

                    }
                    if (appRisk.getSecurityRisk().ordinal() > getOverallRiskLevel()
                            .ordinal()) {
                        overallRiskLevel = appRisk.getSecurityRisk();
                    }
                }


            }



			@Override
			public void onException(Exception ex) {
			}
        };
        lookup(pkgName, result);

        ZipsStatistics.setStat("STAT_APPRISK_SCAN_DATE",
                System.currentTimeMillis());
    }

    public synchronized void packageRemoved(String pkgName) {

        // remove report
        final AppRiskCache c = new AppRiskCache(context, pkgName);
        final boolean removed = c.remove();

        if (removed) {
            // notify user delete report
            NotificationManager mNotifyManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyManager != null) {
                mNotifyManager.cancel(pkgName, 7338);
            }
        }

        if (!ZDetectionInternal.hasAuthToken(context) || !isEnabled()) {
            return;
        }

        // reget all risks since we have an APK removed
        overallRiskLevel = AppRiskLevel.LOW;
        final List<String> pkgNames = ApkUtil.getAllLaunchablePackages(
                context, false);
        for (String name : pkgNames) {
            final AppRiskCache cache = new AppRiskCache(context, name);			
            final AppRisk appRisk = cache.get();
            if (appRisk != null) {

                // update overall risk level based on app
                // risk.

                if (appRisk.getPrivacyRisk().ordinal() > getOverallRiskLevel()
                        .ordinal()) {
                    overallRiskLevel = appRisk.getPrivacyRisk();
                }
                if (appRisk.getSecurityRisk().ordinal() > getOverallRiskLevel()
                        .ordinal()) {
                    overallRiskLevel = appRisk.getSecurityRisk();
                }
            }
        }
    }

    public ExecutorService executorService;

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public Future<List<AppRisk>> query(String query, AppRiskQueryResult queryResult) {
        return executorService.submit(new QueryTask(context, query, 10, queryResult));

    }

    @Override
    public Future<?> queryTrending(AppRiskQueryResult queryResult) {
        final TrendingQueryTask r = new TrendingQueryTask(
                context, 10, queryResult);
        return executorService.submit(r);

    }

    @Override
    public void removeListener(AppRiskListener appRiskListener) {
        synchronized (listeners) {
            listeners.remove(appRiskListener);
        }
    }

    public AppRiskLevel overallRiskLevel = AppRiskLevel.LOW;

    /**
     * Update apps on dashboard to reflect new whitelist.
     */
    public synchronized void processWhitelistChange() {

        // check the apps and if the whitelist has changed
        // update the cached risks.
        if (!ZDetectionInternal.hasAuthToken(context)) {
            return;
        }
        // get application list
        final List<String> launchablePackages = ApkUtil.getAllLaunchablePackages(
                context, false);

        // clear all of the cached items
        AppRiskCache.memoryCache.clear();

        //why are we updating appRisks? may need to scan everything again

        overallRiskLevel = AppRiskLevel.LOW;

        for (String name : launchablePackages) {
            final AppRiskCache cache = new AppRiskCache(context, name);
            final AppRisk appRisk = cache.get();

            if (appRisk == null) {
                continue;
            }
            // update overall risk level based on app
            // risk.
            if (appRisk.getPrivacyRisk().ordinal() > getOverallRiskLevel().ordinal()) {
                overallRiskLevel = appRisk.getPrivacyRisk();
            }
            if (appRisk.getSecurityRisk().ordinal() > getOverallRiskLevel()
                    .ordinal()) {
                overallRiskLevel = appRisk.getSecurityRisk();
            }

            // is it still whitelisted? or was it?
            final boolean stillWhitelisted = ZDetectionInternal.isAppWhiteListed(
                    name, false);
            final CachedAppRisk cachedRisk = (CachedAppRisk) appRisk;
            if (cachedRisk.whiteListed != stillWhitelisted) {

                // this changed mark it as dirty remove from the cache now
                cache.remove();

                cachedRisk.setWhiteListed(stillWhitelisted);
                cache.put(appRisk);
            }
        }
    }

    public final AppRiskLookupResult resultForwarder = new AppRiskLookupResult() {
        @Override
        public void onResult(AppRisk appRisk) {
            synchronized (listeners) {
                for (AppRiskListener listener : listeners) {
                    if (appRisk != null && ApkUtil.isPackageInstalled(appRisk.getPackageName())) {
                        listener.onReportAvailable(appRisk);
                    }
                }
            }
        }



		@Override
		public void onException(Exception ex) {
		}
    };

}
