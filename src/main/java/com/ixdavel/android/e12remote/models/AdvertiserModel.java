/*
 * Holds the fields of one listed advertiser: a device label, a name, a UUID string, an address and
 * a selection flag. The constructor sets all five, and every field except the UUID also has a
 * getter and a setter.
 */
package com.ixdavel.android.e12remote.models;

public class AdvertiserModel {
    private String device;
    private String deviceAddress;
    private String name;
    private String adveriserUuid;
    /**
     * Mutable selection state, so a list can tick and untick the entry without rebuilding the
     * model.
     */
    private boolean isDeviceSelect;

    /**
     * Parameters come in the order device, name, UUID, address, selected, which differs from the
     * field order; all are plain strings, so the compiler cannot catch swapped arguments.
     */
    public AdvertiserModel(String device,String name,String adveriserUuid,String deviceAddress,boolean isDeviceSelect){
        this.name= name;
        this.device = device;
        this.adveriserUuid = adveriserUuid;
        this.deviceAddress = deviceAddress;
        this.isDeviceSelect = isDeviceSelect;
    }


    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public boolean isDeviceSelect() {
        return isDeviceSelect;
    }

    public void setDeviceSelect(boolean deviceSelect) {
        isDeviceSelect = deviceSelect;
    }


    public void setAdveriserUuid(String adveriserUuid) {
        this.adveriserUuid = adveriserUuid;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdveriserUuid() {
        return adveriserUuid;
    }






}
