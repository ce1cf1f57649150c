/*
 * Carries a blob string and a location hint under realm "aam". Each setter stores its field and
 * also records it in the inherited map, under the keys "blob" and "loc_hint".
 */
package com.adobe.heartbeat.payload;

public class AamPayload extends BasePayload {

    private String   blob;
    private Long     locHint;

    public AamPayload() {
        this(null);
    }

    /**
     * Copying goes through the setters. A copy of a fresh instance therefore records blob "" and a
     * null loc_hint, while the fresh instance's own map stays empty.
     */
    public AamPayload(AamPayload aamPayload) {
        super("aam");

        if (aamPayload != null) {
            setBlob(aamPayload.getBlob());
            setLocHint(aamPayload.getLocHint());
        } else {
            blob = "";
            locHint = null;
        }
    }

    public String getBlob() {
        return blob;
    }

    public void setBlob(String blob) {
        this.blob = blob;
        addField("blob", blob, null);
    }

    public Long getLocHint() {
        return locHint;
    }

    public void setLocHint(Long loc_hint) {
        this.locHint = loc_hint;
        addField("loc_hint", loc_hint, null);
    }


}
