/*
 * Keeps the running counters for one controller: how many times it connected, how long it stayed
 * connected, and how many packets it received, sent and had acknowledged. The fields are plain
 * mutable values that StatisticConsole updates through the getter and setter pairs. toString turns
 * them into a one-line report with two derived figures: the average connection time and the send
 * success rate.
 */
package com.eg.intf3.statistic;

public class CtrlStatistic {
    /**
     * Identifies the controller these counters belong to; StatisticConsole sets it to the map key
     * when it creates the object.
     */
    private String ctrlUUID;

    // 控制器连接到本平台的次数
    private int connects = 0;
    // 最后一次连接的时间，如果当前为断开状态，则为0
    private long lastConnTimeStamp = 0;
    // 所有连接时间总数
    private long totalConnTimes = 0;

    // 收到的数据包数
    private int receivedPkgs = 0;

    // 本平台向控制器发出的数据包数（都认为是等待上一包Ack回复）
    private int sentPkgs = 0;
    // 本平台向控制器发出的数据包成功数（收到ACK）
    private int sentSuccPkgs = 0;

    public String getCtrlUUID() {
        return ctrlUUID;
    }

    public void setCtrlUUID(String ctrlUUID) {
        this.ctrlUUID = ctrlUUID;
    }

    public int getConnects() {
        return connects;
    }

    public void setConnects(int connects) {
        this.connects = connects;
    }

    public long getLastConnTimeStamp() {
        return lastConnTimeStamp;
    }

    public void setLastConnTimeStamp(long lastConnTimeStamp) {
        this.lastConnTimeStamp = lastConnTimeStamp;
    }

    public long getTotalConnTimes() {
        return totalConnTimes;
    }

    public void setTotalConnTimes(long totalConnTimes) {
        this.totalConnTimes = totalConnTimes;
    }

    public int getReceivedPkgs() {
        return receivedPkgs;
    }

    public void setReceivedPkgs(int receivedPkgs) {
        this.receivedPkgs = receivedPkgs;
    }

    public int getSentPkgs() {
        return sentPkgs;
    }

    public void setSentPkgs(int sentPkgs) {
        this.sentPkgs = sentPkgs;
    }

    public int getSentSuccPkgs() {
        return sentSuccPkgs;
    }

    public void setSentSuccPkgs(int sentSuccPkgs) {
        this.sentSuccPkgs = sentSuccPkgs;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CtrlStatistic [");
        // The raw counters are always printed; the derived figures that follow are added only when
        // their divisor is non-zero, so toString never divides by zero.
        builder.append("ctrlUUID=" + ctrlUUID);
        builder.append(", connects=" + connects);
        builder.append(", totalConnTimes=" + totalConnTimes);
        if (connects > 0) {
            // Long integer division truncates: 9000 ms of total connection time over 2 connects
            // prints 4500, and 10001 over 2 prints 5000.
            builder.append(", averageConnTimes=" + (totalConnTimes / connects));
        }
        builder.append(", receivedPkgs=" + receivedPkgs);
        builder.append(", sentPkgs=" + sentPkgs);
        builder.append(", sentSuccPkgs=" + sentSuccPkgs);

        if (sentPkgs > 0) {
            // Float division, times 100, then a cast to int that drops the fraction: 2 successes
            // out of 3 sent gives 66.66 and prints "66 %".
            builder.append(", succRate=" + (int) ((float) sentSuccPkgs / (float) sentPkgs * 100) + " %");
        }
        builder.append("]");
        return builder.toString();
    }
    
}
