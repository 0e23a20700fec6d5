/*
 * Keeps a bounded, newest-first history of library log messages in several lists: general logs,
 * scans, active rules, rule results, rule downloads and phishing steps. The lists are restored
 * from a private SharedPreferences file when the object is built, and client code can read them
 * back. Each logEvent-style method adds an entry at the front, trims the list to its cap, and for
 * most lists posts a background save that writes the list as JSON under a key chosen by which list
 * it is. Every list change and every save goes through the shared lock object, so writers, readers
 * and the background writer stay in step.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.config.Version;
import com.prinevia.DebugLogLevelTask;
import com.prinevia.BackgroundExecutor;
import com.prinevia.StringCipher;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// for debugging - keep track of logs performed by the library
// save a certain number of logs
// client app can get these logs
public class DebugLogger {
    /**
     * Holds the general messages accepted by logEvent; it is capped by logLimit and stored under
     * STAT_DEBUG_LOG.
     */
    public List<ZLogEntry> logs = new ArrayList<ZLogEntry>();
    /**
     * Guards every list and the JSON serialization in saveLog; synchronized is reentrant, so
     * addEntry and trimToLimit can run inside callers that already hold it.
     */
    final public Object lock = new Object();
    /**
     * Lowest level that logEvent accepts; the constructor replaces this default with the stored
     * level, or with WARNING when none is stored.
     */
    public  ZLogLevel logLevel = ZLogLevel.DEBUG;
    /**
     * Cap for every list except scanLogs; setLogLimit keeps it within 1..1000 and falls back to
     * 100.
     */
    public int logLimit = 100;
    public Context context = null;

    private static final String PREF_LOG2_ID = "zdebug_log_2";

    public List<ZLogEntry> scanLogs = new ArrayList<ZLogEntry>();
    public List<ZLogEntry> activeRuleLogs = new ArrayList<ZLogEntry>();
    public List<ZLogEntry> ruleResultLogs = new ArrayList<ZLogEntry>();
    public List<ZLogEntry> ruleDownloadLogs = new ArrayList<ZLogEntry>();
    public List<ZLogEntry> phishingLogs = new ArrayList<ZLogEntry>();

    /**
     * Each stored list is parsed in its own try block, so a missing or corrupt key only leaves
     * that one list empty. An absent key gives "", and new JSONArray("") throws, which the empty
     * catch absorbs. The constructor restores no stored data for ruleResultLogs or phishingLogs.
     */
    public DebugLogger(final Context inputContext) {

        context = inputContext;

        final SharedPreferences prefs = getPreferences();
        //read old log file to display
        if( prefs != null ) {
            try {
                final JSONArray jsonArray = new JSONArray(prefs.getString("STAT_DEBUG_LOG", ""));
                if (jsonArray != null && (jsonArray.length() > 0)) {
                    final List<ZLogEntry> pl = parseEntries(jsonArray);
                    if (pl.size() > 0)
                        logs.addAll(pl);
                }
            } catch (Exception ex) {}
            // Runs after logs is filled so that a stored limit smaller than the restored list
            // trims it right away; a stored value equal to the current 100 changes nothing.
            setLogLimit(prefs.getInt("STAT_DEBUG_LOG_LIMIT", logLimit));

            try {
                final JSONArray jsonArray = new JSONArray(prefs.getString("STAT_SCAN_LOG", ""));
                if (jsonArray != null && (jsonArray.length() > 0)) {
                    final List<ZLogEntry> pl = parseEntries(jsonArray);
                    if (pl.size() > 0)
                        scanLogs.addAll(pl);
                }
            } catch (Exception ex) {}

            try {
                final JSONArray jsonArray = new JSONArray(prefs.getString("STAT_ACTIVE_RULES_LOG", ""));
                if (jsonArray != null && (jsonArray.length() > 0)) {
                    final List<ZLogEntry> pl = parseEntries(jsonArray);
                    if (pl.size() > 0)
                        activeRuleLogs.addAll(pl);
                }
            } catch (Exception ex) {}

            try {
                final JSONArray jsonArray = new JSONArray(prefs.getString("STAT_DOWNLOAD_RULE_LOG", ""));
                if (jsonArray != null && (jsonArray.length() > 0)) {
                    final List<ZLogEntry> pl = parseEntries(jsonArray);
                    if (pl.size() > 0)
                        ruleDownloadLogs.addAll(pl);
                }
            } catch (Exception ex) {}


            try {
                logLevel = ZLogLevel.valueOf(prefs.getString("STAT_DEBUG_LOG_LEVEL", ZLogLevel.WARNING.name()));
            } catch (final Exception e) {}
        }
    }

    /**
     * Returns null when no Context was given, and every caller checks for null before reading or
     * writing.
     */
    public final SharedPreferences getPreferences() {
        return context != null ?
                context.getSharedPreferences(PREF_LOG2_ID, Context.MODE_PRIVATE)
              : null;
    }

    /**
     * Rebuilds entries in array order. An element that is not an object or has no epoch or logBody
     * is skipped without stopping the loop. Only an unknown or missing logLevel is tolerated, and
     * it becomes DEBUG.
     */
    public final List<ZLogEntry> parseEntries(final JSONArray jsonArray) {
        final List<ZLogEntry> logEntries = new ArrayList<>();
        for(int i=0; i < jsonArray.length(); i++) {
            try {
                final JSONObject json = jsonArray.getJSONObject(i);
                if(json != null){
                    final long epoch = json.getLong("epoch");
                    final Date date = new Date(epoch);

                    ZLogLevel level;
                    try{
                        level = ZLogLevel.valueOf(json.getString("logLevel"));
                    }catch (Exception i_ex){
                        level = ZLogLevel.DEBUG;  //in case of exception with loglevel, default to debug
                    }
                    String body = json.getString("logBody");
                    logEntries.add(ZLogEntry.create(context, level, date, body));
                }
            }catch(Exception e){
            }


        }
        return logEntries;
    }

    /**
     * The JSON is built when the background task runs, not at call time, so it captures the list
     * as it is then. The target key is picked by reference identity: the four named lists get
     * their own keys, and any other list, such as logs, is written to STAT_DEBUG_LOG.
     */
    public final void saveLog( final List<ZLogEntry> entries) {
        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences prefs = getPreferences();
                if( prefs != null ) {
                    synchronized (lock) {
                        final JSONArray jsonArray = new JSONArray();
                        for(final ZLogEntry entry : entries) {
                            try {
                                final JSONObject jsonObj = new JSONObject();
                                jsonObj.put("epoch", entry.getRawDate().getTime());
                                jsonObj.put("logLevel", entry.getLevel().name());
                                jsonObj.put("logBody", entry.getBody());
                                jsonArray.put(jsonObj);
                            } catch (Exception e) {
                            }
                        }
                        if (entries == scanLogs)
                            prefs.edit().putString("STAT_SCAN_LOG", jsonArray.toString()).apply();
                        else if (entries == activeRuleLogs)
                            prefs.edit().putString("STAT_ACTIVE_RULES_LOG", jsonArray.toString()).apply();
                        else if (entries == ruleResultLogs)
                            prefs.edit().putString("STAT_RULE_RESULT_LOG", jsonArray.toString()).apply();
                        else if (entries == ruleDownloadLogs)
                            prefs.edit().putString("STAT_DOWNLOAD_RULE_LOG", jsonArray.toString()).apply();
                        else
                            prefs.edit().putString("STAT_DEBUG_LOG", jsonArray.toString()).apply();
                    }
                }
            }
        }, 0L);
    }

    /**
     * Inserting at index 0 keeps the newest entry first, which is what lets trimToLimit drop the
     * oldest by removing from the end.
     */
    public final void addEntry(final List<ZLogEntry> list, final ZLogLevel level, final String body) {
        synchronized (lock) {
            list.add(0, ZLogEntry.create(context, level, new Date(System.currentTimeMillis()), body));
        }
    }

    /**
     * Accepts a level whose ordinal is equal to or above the threshold's, so the configured level
     * itself is always logged.
     */
    public final boolean isLoggable(final ZLogLevel level) {
        if(level.ordinal() < logLevel.ordinal()) {
            return false;
        }

        return true;
    }

    /**
     * scanLogs has a fixed cap of 1000 and is not affected by logLimit. For example, with logLimit
     * 100 a general log holding 101 entries after an add loses only its last, oldest entry.
     */
    public final void trimToLimit(final List<ZLogEntry> list){
        synchronized (lock) {
            final int limit = (list == scanLogs) ? 1000 : logLimit;
            while (list.size() > limit) {
                list.remove(list.size() - 1);
            }
        }
    }

    /**
     * The emptied list is saved too, so the cleared state also replaces the stored STAT_DEBUG_LOG.
     */
    public void clear() {
        synchronized (lock) {
            logs.clear();
        }
        saveLog(logs);
    }

    /**
     * Returns a snapshot taken under the lock, so callers can iterate it while logging goes on;
     * the entry objects themselves are shared, not copied.
     */
    public List<ZLogEntry> getActiveRuleLogs() {
        final List<ZLogEntry> logs = new ArrayList<>();     //copy the contents to new object
        synchronized (lock) {
            logs.addAll(this.activeRuleLogs);
        }
        return logs;
    }

    public List<ZLogEntry> getLogs() {
        final List<ZLogEntry> logs = new ArrayList<>();     //copy the contents to new object
        synchronized (lock) {
            logs.addAll(this.logs);
        }
        return logs;
    }

    public List<ZLogEntry> getPhishingLogs() {
        final List<ZLogEntry> logs = new ArrayList<>();     //copy the contents to new object
        synchronized (lock) {
            logs.addAll(this.phishingLogs);
        }
        return logs;
    }

    public List<ZLogEntry> getRuleDownloadLogs() {
        final List<ZLogEntry> logs = new ArrayList<>();     //copy the contents to new object
        synchronized (lock) {
            logs.addAll(this.ruleDownloadLogs);
        }
        return logs;
    }

    public List<ZLogEntry> getRuleResultLogs() {
        final List<ZLogEntry> logs = new ArrayList<>();     //copy the contents to new object
        synchronized (lock) {
            logs.addAll(this.ruleResultLogs);
        }
        return logs;
    }

    public List<ZLogEntry> getScanLogs() {
        final List<ZLogEntry> logs = new ArrayList<>();     //copy the contents to new object
        synchronized (lock) {
            logs.addAll(this.scanLogs);
        }
        return logs;
    }

    /**
     * Rule logs of this kind ignore the logLevel threshold because they always log at DEBUG.
     */
    public void logActiveRuleEvent( final String details ) {
        synchronized (lock) {
            addEntry(activeRuleLogs, ZLogLevel.DEBUG, details);
            trimToLimit(activeRuleLogs);
            saveLog(activeRuleLogs);
        }
    }

    /**
     * Shares ruleDownloadLogs and its save key with logDownloadCompleteEvent, so begin and
     * complete events interleave in one newest-first list.
     */
    public void logDownloadBeginEvent( final String details ) {
        synchronized (lock) {
            addEntry(ruleDownloadLogs, ZLogLevel.DEBUG, details);
            trimToLimit(ruleDownloadLogs);
            saveLog(ruleDownloadLogs);
        }
    }

    public void logDownloadCompleteEvent( final String details ) {
        synchronized (lock) {
            addEntry(ruleDownloadLogs, ZLogLevel.DEBUG, details);
            trimToLimit(ruleDownloadLogs);
            saveLog(ruleDownloadLogs);
        }
    }

    /**
     * This is the only method that applies the logLevel filter; a rejected message is neither
     * stored nor saved.
     */
    public void logEvent( final ZLogLevel level, final String details ) {
        synchronized (lock) {
            if( isLoggable(level) ) {
                addEntry(logs, level, details);
                trimToLimit(logs);
                saveLog(logs);
            }
        }
    }
    /**
     * Does nothing unless the STAT_EXTENDED_LOGGING stat read through ZipsStatistics is true. In
     * release builds msg and detail go through StringCipher.encrypt with different second
     * arguments before storage. The stored text is "indx : msg : detail", or "3 : a" for indx 3,
     * msg "a" and no detail. No save is posted here, so these entries are kept only in memory.
     */
    public void logPhishingStep(final String msg, final int indx, final String detail ) {
        if( ZipsStatistics.getBooleanStat( "STAT_EXTENDED_LOGGING", false)){
            String msg_input = msg;
            String detail_input = detail;

            if( Version.IS_RELEASE_VER ) {
                msg_input = StringCipher.encrypt(msg, "zKey");
                if (detail_input != null)
                    detail_input = StringCipher.encrypt(detail_input, "detail");
            }

            synchronized (lock) {
                if(detail_input != null)
                    addEntry(phishingLogs, ZLogLevel.DEBUG, indx+" : "+msg_input+" : "+detail_input);
                else
                    addEntry(phishingLogs, ZLogLevel.DEBUG, indx+" : "+msg_input);
                trimToLimit(phishingLogs);
            }
        }
    }


    /**
     * Gated on the same extended-logging stat; like logRuleResultEvent it posts no save.
     */
    public void logRuleBeginEvent( final String details ) {
        if( ZipsStatistics.getBooleanStat( "STAT_EXTENDED_LOGGING", false)){
            synchronized (lock) {
                addEntry(ruleResultLogs, ZLogLevel.DEBUG, details);
                trimToLimit(ruleResultLogs);
            }
        }
    }

    /**
     * The header always stays readable; only details are encrypted in release builds, and they are
     * joined to the header with a newline.
     */
    public void logRuleResultEvent( final String header, final String details ) {
        if( ZipsStatistics.getBooleanStat( "STAT_EXTENDED_LOGGING", false)){
            String details_input = details;
            if( Version.IS_RELEASE_VER ) {
                if( details_input != null )
                    details_input = StringCipher.encrypt( details_input, "zKey" );
            }
            synchronized (lock) {
                if( details_input == null ) {
                    addEntry(ruleResultLogs, ZLogLevel.DEBUG, header);
                }
                else {
                    addEntry(ruleResultLogs, ZLogLevel.DEBUG, header + "\n" + details_input);
                }
                trimToLimit(ruleResultLogs);
            }
        }
    }

    /**
     * Scan entries can grow to 1000 through trimToLimit's fixed cap, ten times the default general
     * limit.
     */
    public void logScanEvent( final String details ) {
        synchronized (lock) {
            addEntry(scanLogs, ZLogLevel.DEBUG, details);
            trimToLimit(scanLogs);
            saveLog(scanLogs);
        }
    }
    /**
     * The field changes right away, while the rest of the work is handed to a DebugLogLevelTask on
     * the background executor.
     */
    public void setLogLevel( final ZLogLevel level ) {
        logLevel = level;
        BackgroundExecutor.getInstance().post(new DebugLogLevelTask(this), 0L);
    }

    /**
     * Out-of-range values become 100, for example 0 or 5000. When the stored limit is 0, logLimit
     * is already 100, so this writes 100 back. Only the general logs list is trimmed here.
     */
    public void setLogLimit( final int aLimit ) {
        if( logLimit != aLimit ) {
            final int limit = (aLimit > 0 && aLimit <= 1000) ? aLimit : 100;

            logLimit = limit;
            trimToLimit(logs);
            final SharedPreferences prefs = getPreferences();
            if( prefs != null ) {
                prefs.edit().putInt("STAT_DEBUG_LOG_LIMIT", limit).apply();
            }
        }
    }
}
