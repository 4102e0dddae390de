/*
 * Holds the state of one login session: account and service identifiers, tokens, the login type,
 * external auth values, a terms list and saved login parameters, all set and read through plain
 * accessors with no checks. copy() builds a separate instance: it assigns scalar and string fields
 * directly and rebuilds the two parameter maps and the terms list through a JSON string.
 * toString() writes a fixed, ordered set of fields as JSON, with both email values masked and the
 * external auth token replaced by a fixed word. Only the external auth id, external auth token and
 * npacode getters turn null into an empty string.
 */
package com.callalin.core.session.model;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 넥슨 플레이 로그인 관련 세션 정보
 */
public class NXToySession {

    private long npsn;

    private List<NXToyTerm> loginTermsList;

    private String nptoken;

    private String serviceId;

    private String umKey;

    private String emailAccountId;

    private String externalAuthId;

    private String externalAuthToken;

    private String npacode;

    private String gcId;

    private String gpgId;

    private String agcId;

    private String name;

    private String emailId;

    public long getNpsn() {
        return npsn;
    }

    public String getNptoken() {
        return nptoken;
    }

    /**
     * Starts at the not-logined value of NXToyLoginType, so a new session reports that type until
     * setType is called.
     */
    private int type = NXToyLoginType.LoginTypeNotLogined.getValue();

    public String getServiceId() {
        return serviceId;
    }

    public String getAccountId() {
        return emailAccountId;
    }

    public int getType() {
        return type;
    }

    public void setNPToken(String NPToken) {
        this.nptoken = NPToken;
    }

    public void setNpsn(long npsn) {
        this.npsn = npsn;
    }

    public void setUMKey(String UMKey) {
        this.umKey = UMKey;
    }

    public String getUMKey() {
        return umKey;
    }

    public void setAccountId(String AccountId) {
        this.emailAccountId = AccountId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setExternalAuthId(String externalAuthId) {
        this.externalAuthId = externalAuthId;
    }

    /**
     * Returns "" instead of null so callers can concatenate or compare without a null check, while
     * the field itself may still hold null.
     */
    public String getExternalAuthId() {
        return (this.externalAuthId == null) ? "" : this.externalAuthId;
    }

    public void setExternalAuthToken(String externalAuthToken) {
        this.externalAuthToken = externalAuthToken;
    }

    public String getExternalAuthToken() {
        return (this.externalAuthToken == null) ? "" : this.externalAuthToken;
    }

    /**
     * Copies every field of the class one by one, so a field added later must also be added here,
     * or the copy keeps that field's default value.
     */
    public NXToySession copy() {
        NXToySession copy = new NXToySession();
        copy.npsn = this.npsn;
        copy.nptoken = this.nptoken;
        copy.serviceId = this.serviceId;
        copy.umKey = this.umKey;
        copy.emailAccountId = this.emailAccountId;
        copy.type = this.type;
        copy.externalAuthId = this.externalAuthId;
        copy.externalAuthToken = this.externalAuthToken;
        // Each nested container is written to a JSON string and parsed back with a TypeToken for
        // its full generic type, so the copy gets a container rebuilt from text rather than this
        // reference; a null container stays null.
        if(this.tempUserLoginInfo != null) {
            copy.tempUserLoginInfo = (Map<String, Object>) NXJsonUtil.fromObject(NXJsonUtil.toJsonString(this.tempUserLoginInfo), new TypeToken<Map<String, Object>>(){}.getType());
        }
        if(this.tempUserLoginInfoForNpsn != null) {
            copy.tempUserLoginInfoForNpsn = (Map<Long, Map<String, Object>>) NXJsonUtil.fromObject(NXJsonUtil.toJsonString(this.tempUserLoginInfoForNpsn), new TypeToken<Map<Long, Map<String, Object>>>(){}.getType());
        }
        copy.npacode = this.npacode;
        copy.gcId = this.gcId;
        copy.gpgId = this.gpgId;
        copy.agcId = this.agcId;
        copy.name = this.name;
        copy.emailId = this.emailId;
        if(this.loginTermsList != null) {
            copy.loginTermsList = (List<NXToyTerm>) NXJsonUtil.fromObject(NXJsonUtil.toJsonString(this.loginTermsList), new TypeToken<List<NXToyTerm>>(){}.getType());
        }
        copy.nexonSn = this.nexonSn;
        return copy;
    }


    private Map<String, Object> tempUserLoginInfo; // 로그인 시도중 특정 조건에서 다시 로그인을 위해 저장해두는 로그인 정보
    public void setTempUserLoginInfo(Map<String, Object> tempUserLoginInfo) {
        this.tempUserLoginInfo = tempUserLoginInfo;
    }
    public Map<String, Object> getTempUserLoginInfo() {
        return tempUserLoginInfo;
    }

    private Map<Long, Map<String, Object>> tempUserLoginInfoForNpsn;
    /**
     * Creates the map on first use, then stores lastParams under npsn, replacing any earlier entry
     * for that npsn; a null lastParams is stored as given.
     */
    public void setTempUserLoginInfoForNpsn(long npsn, Map<String, Object> lastParams) {
        if(tempUserLoginInfoForNpsn == null) {
            tempUserLoginInfoForNpsn = new HashMap<>();
        }

        tempUserLoginInfoForNpsn.put(npsn, lastParams);
    }
    public Map<String, Object> getTempUserLoginInfoForNpsn(long npsn) {
        // Returns null both when nothing was ever stored and when npsn has no entry.
        if(tempUserLoginInfoForNpsn == null) return null;
        return tempUserLoginInfoForNpsn.get(npsn);
    }

    public String getNpaCode() {
        return (this.npacode == null) ? "" : this.npacode;
    }

    public void setNpaCode(String npacode) {
        this.npacode = npacode;
    }

    public void setGcId(String gcId) {
        this.gcId = gcId;
    }

    public String getGcId() {
        return gcId;
    }

    public void setGpgId(String gpgId) {
        this.gpgId = gpgId;
    }

    public String getGpgId() {
        return gpgId;
    }

    public void setAgcId(String agcId) {
        this.agcId = agcId;
    }

    public String getAgcId() {
        return agcId;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getName() {
        return name;
    }

    public void setLoginTermsList(List<NXToyTerm> loginTermsList){
        this.loginTermsList = loginTermsList;
    }

    public List<NXToyTerm> getLoginTermsList(){
        return loginTermsList;
    }

    private long nexonSn;

    public long getNexonSn(){ return nexonSn;}

    public void setNexonSn(long nexonSn){
        this.nexonSn = nexonSn;
    }

    @Override
    public String toString() {
        // LinkedHashMap keeps insertion order, so the JSON lists keys in the order written below;
        // the temp login maps are not included.
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("npsn", this.npsn);
        params.put("nptoken", this.nptoken);
        params.put("serviceId", this.serviceId);
        params.put("umKey", this.umKey);
        // Both email values go through NXStringUtil.getMaskedEmail, and the external auth token is
        // always printed as "hidden".
        params.put("emailAccountId", NXStringUtil.getMaskedEmail(this.emailAccountId));
        params.put("type", this.type);
        params.put("externalAuthId", this.externalAuthId);
        params.put("externalAuthToken", "hidden");
        params.put("npacode", this.npacode);
        params.put("gcId", this.gcId);
        params.put("gpgId", this.gpgId);
        params.put("agcId", this.agcId);
        params.put("name", this.name);
        params.put("emailId", NXStringUtil.getMaskedEmail(this.emailId));
        params.put("loginTermsList", this.loginTermsList);
        params.put("nexonSn", this.nexonSn);
        return NXJsonUtil.toJsonString(params);
    }
}
