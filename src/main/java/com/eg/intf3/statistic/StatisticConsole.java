/*
 * Keeps one shared registry of CtrlStatistic objects, keyed by controller id, and creates each
 * entry the first time an event names that controller. The event methods (connect, disconnect,
 * received, sent, acknowledged) all look up the entry first. Each then does a read-add-write
 * through the entry's getter and setter. Connection time is counted by pairing calls: ctrlConn
 * stamps a start time, and ctrlDisConn adds the elapsed time and clears the stamp. printLog writes
 * every entry to the log, and reset drops them all.
 */
package com.eg.intf3.statistic;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticConsole {
    private static final Logger logger = LoggerFactory.getLogger(StatisticConsole.class);
    
    private static StatisticConsole instance = null;
    
    private ConcurrentMap<String, CtrlStatistic> ctrlStatisticMap = new ConcurrentHashMap<String, CtrlStatistic>();

    /**
     * Lazily creates the single instance on first call; the method is synchronized so concurrent
     * first calls cannot build two instances.
     */
    public static synchronized StatisticConsole getInstance() {
        if (instance == null) {
            instance = new StatisticConsole();
        }
        return instance;
    }

    private StatisticConsole() {
    }

    /**
     * Synchronized so the get-then-put cannot create two entries for the same id. A null or empty
     * id returns null, and every event method then silently ignores the event.
     */
    public synchronized CtrlStatistic getCtrlStatistic(String ctrlUUID) {
        if (ctrlUUID == null || ctrlUUID.equals("")) {
            return null;
        }

        CtrlStatistic obj = ctrlStatisticMap.get(ctrlUUID);
        if (obj == null) {
            obj = new CtrlStatistic();
            obj.setCtrlUUID(ctrlUUID);
            ctrlStatisticMap.put(ctrlUUID, obj);
        }
        return obj;

    }

    public void ctrlConn(String ctrlUUID) {
        CtrlStatistic ctrl = getCtrlStatistic(ctrlUUID);
        if(ctrl==null) {
            return;
        }
        // Stamps the current time as the start of the connection; a repeated ctrlConn without a
        // disconnect in between restarts the interval from now.
        ctrl.setConnects(ctrl.getConnects()+1);
        
        ctrl.setLastConnTimeStamp(System.currentTimeMillis());
    }

    public void ctrlDisConn(String ctrlUUID) {
        CtrlStatistic ctrl = getCtrlStatistic(ctrlUUID);
        if(ctrl==null) {
            return;
        }
        // A zero stamp marks the disconnected state, so a disconnect with no matching connect, or
        // a second disconnect, adds nothing.
        if(ctrl.getLastConnTimeStamp() == 0 ) {
            // 当前未处于连接状态，忽略
            return;
        }
        
        // Adds the elapsed time, then resets the stamp to 0. Example: connected at 1000 ms and
        // disconnected at 6000 ms adds 5000 ms.
        ctrl.setTotalConnTimes(ctrl.getTotalConnTimes() + (System.currentTimeMillis() - ctrl.getLastConnTimeStamp()));
        ctrl.setLastConnTimeStamp(0);
    }

    public void ctrlReceivedPkg(String ctrlUUID) {
        CtrlStatistic ctrl = getCtrlStatistic(ctrlUUID);
        if(ctrl==null) {
            return;
        }
        ctrl.setReceivedPkgs(ctrl.getReceivedPkgs()+1);
    }
    
    public void ctrlSentPkg(String ctrlUUID) {
        CtrlStatistic ctrl = getCtrlStatistic(ctrlUUID);
        if(ctrl==null) {
            return;
        }
        ctrl.setSentPkgs(ctrl.getSentPkgs()+1);
    }
    
    public void ctrlSendPkgSucc(String ctrlUUID) {
        CtrlStatistic ctrl = getCtrlStatistic(ctrlUUID);
        if(ctrl==null) {
            return;
        }
        ctrl.setSentSuccPkgs(ctrl.getSentSuccPkgs()+1);
    }

    public void printLog() {
        logger.info("==========Start to Print Statistic Log==========");

        int sizeCtrl = ctrlStatisticMap.size();
        if (sizeCtrl > 0) {
            logger.info("Size of controller statistic info is " + sizeCtrl + " : ");
            // Walks the keys of the concurrent map and looks each one up again; the iteration does
            // not fail if entries are added or cleared meanwhile. Entries are numbered from 1 in
            // iteration order.
            Iterator<String> iterator = ctrlStatisticMap.keySet().iterator();
            int no = 1;
            while (iterator.hasNext()) {
                CtrlStatistic ctrl = ctrlStatisticMap.get(iterator.next());
                logger.info("Ctrl" + no++ + ". " + ctrl.toString());
            }
        } else {
            logger.info("No controller statistic info.");
        }

        logger.info("==========Print Statistic Log Over==========");
    }
    
    public void reset() {
        // Only empties the map; any CtrlStatistic a caller still holds keeps its counts but no
        // longer appears in printLog.
        this.ctrlStatisticMap.clear();
    }
}
