/*
 * Plain holder for one file's name, its relative path and the ids of the records it relates to:
 * activity, customer, work order, asset, history item, answer, quote and question. Every field is
 * a String with a matching getter and setter. No value is checked, trimmed or defaulted, so any
 * field never set stays null.
 */
package com.velriria.mobileclient;

public class FileStat  {

    private String _fileName;

    private String _relativePath;

    private String _activityId;

    private String _customerId;

    private String _workOrderId;

    private String _assetId;

    private String _historyItemId;

    private String _answerId;

    private String _quoteId;

    private String _questionId;

    /**
     * Sets only the name, path and activity id. The other ids stay null until their setters are
     * called.
     */
    public FileStat(String fileName, String relativePath, String activityId) {
        this.setFileName(fileName);
        this.setRelativePath(relativePath);
        this.setActivityId(activityId);
    }

    /**
     * Leaves every field null, for callers that fill it in through the setters.
     */
    public FileStat() {}

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public String getRelativePath() {
        return _relativePath;
    }

    public void setRelativePath(String relativePath) {
        _relativePath = relativePath;
    }

    public String getActivityId() {
        return _activityId;
    }

    public void setActivityId(String activityId) {
        _activityId = activityId;
    }

    public String getCustomerId() {
        return _customerId;
    }

    public void setCustomerId(String customerId) {
        _customerId = customerId;
    }

    public String getAssetId() {
        return _assetId;
    }

    public void setAssetId(String assetId) {
        _assetId = assetId;
    }

    public String getHistoryItemId() {
        return _historyItemId;
    }

    public void setHistoryItemId(String historyItemId) {
        _historyItemId = historyItemId;
    }

    public String getWorkOrderId() {
        return _workOrderId;
    }

    public void setWorkOrderId(String workOrderId) {
        _workOrderId = workOrderId;
    }

    public String getAnswerId() {
        return _answerId;
    }

    public void setAnswerId(String answerId) {
        _answerId = answerId;
    }

    public String getQuoteId() {
        return _quoteId;
    }

    public void setQuoteId(String quoteId) {
        _quoteId = quoteId;
    }

    public String getQuestionId() {
        return _questionId;
    }

    public void setQuestionId(String questionId) {
        _questionId = questionId;
    }

}
