/*
 * Holds a report suite id, a tracking server and an SSL flag under realm "sc". Each value reaches
 * the inherited map through its setter.
 */
package com.adobe.heartbeat.payload;

public class ReportSuitePayload extends BasePayload {

    private String  reportSuiteId;
    private String  trackingServer ;
    private Boolean ssl;

    public ReportSuitePayload() {
        this(null);
    }

    /**
     * The null branch sets ssl to false without recording it, so a fresh instance has no "ssl"
     * entry until setSsl runs.
     */
    public ReportSuitePayload(ReportSuitePayload reportSuitePayload) {
        super("sc");

        if (reportSuitePayload != null) {
            setReportSuiteId(reportSuitePayload.getReportSuiteId());
            setTrackingServer(reportSuitePayload.getTrackingServer());
            setSsl(reportSuitePayload.getSsl());
        } else {
            reportSuiteId = "";
            trackingServer   = "";
            ssl = false;
        }
    }

    public String getReportSuiteId() {
        return reportSuiteId;
    }

    public void setReportSuiteId(String reportSuiteId) {
        this.reportSuiteId = reportSuiteId;
        addField("rsid", reportSuiteId, null);
    }

    public String getTrackingServer() {
        return trackingServer;
    }

    public void setTrackingServer(String trackingServer) {
        this.trackingServer = trackingServer;
        addField("tracking_server", trackingServer, null);
    }

    public Boolean getSsl() {
        return ssl;
    }

    /**
     * This is the only setter in the payloads that passes a hint, ValueHint.SHORT. Because ssl is
     * a Boolean, null is accepted and recorded as a null value.
     */
    public void setSsl(Boolean ssl) {
        this.ssl = ssl;
        addField("ssl", ssl, BasePayload.ValueHint.SHORT);
    }

}
