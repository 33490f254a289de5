/*
 * Mutable bean for one WHOIS lookup result: three dates kept as the raw strings the service
 * returned, the registrant, and the administrative and technical contacts. WhoisQuery builds it
 * with Commons Digester, which calls the no-argument constructor for the root element and then the
 * setters, so each property name here must match a name used in its parsing rules. Any field the
 * response lacks stays null.
 */
package com.zallero.crowdcontrol.whois;

public class WhoisRecord {

    private String createdDate;

    private String updatedDate;

    private String expiresDate;

    private Registrant registrant;

    private Contact administrativeContact;

    private Contact technicalContact;

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(String expiresDate) {
        this.expiresDate = expiresDate;
    }

    public Registrant getRegistrant() {
        return registrant;
    }

    public void setRegistrant(Registrant registrant) {
        this.registrant = registrant;
    }

    public Contact getAdministrativeContact() {
        return administrativeContact;
    }

    public void setAdministrativeContact(Contact administrativeContact) {
        this.administrativeContact = administrativeContact;
    }

    public Contact getTechnicalContact() {
        return technicalContact;
    }

    public void setTechnicalContact(Contact technicalContact) {
        this.technicalContact = technicalContact;
    }

    @Override
    public String toString() {
        // Nested parties print through their own toString, and absent values appear as null.
        return "WhoisRecord{" +
                "createdDate='" + createdDate + '\'' +
                ", updatedDate='" + updatedDate + '\'' +
                ", expiresDate='" + expiresDate + '\'' +
                ", registrant=" + registrant +
                ", administrativeContact=" + administrativeContact +
                ", technicalContact=" + technicalContact +
                '}';
    }
}
