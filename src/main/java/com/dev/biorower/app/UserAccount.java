/*
 * Holds one user account and converts it to and from a prefixed identifier string. accountType
 * picks the prefix: 1 biorower, 2 facebook, 3 twitter, 4 offline_biorower, and 5 a local guest
 * with the fixed identifier "offline_guest:". parse strips the prefix into accountId and
 * toIdentifier adds it back, so the two round-trip for types 1 to 4 with a non-empty id. Static
 * checks cover ids, secrets and lengths, and the copy constructor clones createdAt.
 */
package com.dev.biorower.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.firmware.OptionEntry;
import com.dev.biorower.util.ParseUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class UserAccount {

    public static String defaultName="";
    /**
     * Bounds for isValidLength, both inclusive.
     */
    public static int
        minLength=6,
        maxLength=20;

    public long rowId;
    public String
            name,
            accountId,
            stravaToken,
            tpToken,
            tpTokenRefresh,
            password,
            secret;
    public Calendar createdAt;
    public byte accountType;
    public OptionEntry
            profile,
            cachedProfile;
    public String
            displayName,
            locale,
            note;
    public Uri avatarUri;

    /**
     * Strings start empty rather than null, so the isEmpty-based checks treat a new account as
     * having no password or secret; rowId -1 and null createdAt, profile and avatarUri.
     */
    public UserAccount(String name,String email,byte type){
        this.rowId=-1;
        this.name=name;
        this.accountId=email;
        this.accountType=type;
        this.stravaToken="";
        tpToken="";
        tpTokenRefresh="";
        this.password="";
        this.secret="";
        displayName="";
        this.createdAt=null;
        this.profile=null;
        this.locale="";
        this.cachedProfile=null;
        this.note="";
        this.avatarUri=null;
    }

    public static UserAccount parse(BiorowerApp app,String identifier){
        final String id;

        // Null, empty or unknown-prefix identifiers give null.
        if(TextUtils.isEmpty(identifier)){
            return null;
        }else if(identifier.startsWith("biorower:")){
            // Each substring offset equals its prefix length (9, 9, 8, 17); e.g. "biorower:abc"
            // gives accountId "abc".
            id=identifier.substring(9);
            return new UserAccount("",id,(byte)1);
        }else if(identifier.startsWith("facebook:")){
            id=identifier.substring(9);
            return new UserAccount("",id,(byte)2);
        }else if(identifier.startsWith("twitter:")){
            id=identifier.substring(8);
            return new UserAccount("",id,(byte)3);
        }else if(identifier.startsWith("offline_biorower:")){
            id=identifier.substring(17);
            return new UserAccount("",id,(byte)4);
        }else if(identifier.startsWith("offline_guest:")){
            // Anything after offline_guest: is ignored; the account is rebuilt from local
            // settings.
            return forLocalUser(app.service);
        }else{
            return null;
        }
    }

    public static UserAccount forLocalUser(ServiceApp app){
        final UserAccount account=new UserAccount("","",(byte)5);
        // With the flag set, the name and tokens come from stored settings; otherwise only the
        // localized Guest name is set and the tokens stay empty.
        if(AppUtils.isEnabledByDefault){
            account.name=app.settings.getString2("local_user",defaultName);
            account.stravaToken=app.settings.getString2("strava_token","");
            account.tpToken=app.settings.getString2("tp_token","");
            account.tpTokenRefresh=app.settings.getString2("tp_token_refresh","");
        }else {
            account.name=app.getResources().getString(R.string.Guest);
        }
        return account;
    }

    public static UserAccount forGuest(String note){
        // A null or empty note falls back to defaultName; accountId stays empty.
        return new UserAccount(TextUtils.isEmpty(note)?defaultName:note,"",(byte)5);
    }

    public static String toIdentifier(byte accountType,String accountId){
        String prefix;

        // Type 5 is checked before the id, so a guest always maps to offline_guest: even with an
        // empty id; for other types an empty id gives "", and an unknown type gives the bare id.
        if(accountType==5)
            return "offline_guest:";
        else if(TextUtils.isEmpty(accountId))
            return "";
        else
            switch(accountType){
                case 1:
                    prefix="biorower:";
                    break;
                case 2:
                    prefix="facebook:";
                    break;
                case 3:
                    prefix="twitter:";
                    break;
                case 4:
                    prefix="offline_biorower:";
                    break;

                default:
                    prefix="";
            }
        return prefix+accountId;
    }

    public String getIdentifier(){
        return toIdentifier(accountType,accountId);
    }

    public String getOfflineLabel(Context context){
        return accountType==4?context.getResources().getString(R.string.WorkingOffline):"";
    }


    public String getBiorowerIdentifier(){
        // Type 4 is reported with the biorower: prefix; e.g. type 4 with id abc gives
        // biorower:abc.
        return toIdentifier(accountType==4?(byte)1:accountType,accountId);
    }

    public String getDisplayName(){
        // Falls back to accountId when name is null or empty.
        return TextUtils.isEmpty(name)?accountId:name;
    }

    public static boolean isValidAccountId(String accountId){
        return ParseUtils.isValidEmail(accountId);
    }

    public boolean hasValidAccountId(){
        return isValidAccountId(accountId);
    }

    public static boolean isNonEmpty(String factor){
        return !TextUtils.isEmpty(factor);
    }

    public boolean hasSecret(){
        return isNonEmpty(secret);
    }

    public static boolean isPopulated(String name){
        return !TextUtils.isEmpty(name);
    }

    public boolean hasPassword(){
        return isNonEmpty(password);
    }

    public static boolean isValidLength(String factor){
        // factor must not be null; with bounds 6 and 20, lengths 6 and 20 pass and 5 fails.
        int length=factor.length();
        return minLength<=length && length<=maxLength;
    }

    public UserAccount(UserAccount account){
        this.rowId=account.rowId;
        this.name=account.name;
        this.accountId=account.accountId;
        this.accountType=account.accountType;
        this.stravaToken=account.stravaToken;
        this.tpToken=account.tpToken;
        this.tpTokenRefresh=account.tpTokenRefresh;
        this.password=account.password;
        this.secret=account.secret;
        this.displayName=account.displayName;
        // Only createdAt is cloned, and the cast requires a GregorianCalendar; profile,
        // cachedProfile and avatarUri are shared with the source.
        this.createdAt=account.createdAt==null?null:(GregorianCalendar)account.createdAt.clone();
        this.profile=account.profile;
        this.locale=account.locale;
        this.cachedProfile=account.cachedProfile;
        this.note=account.note;
        this.avatarUri=account.avatarUri;
    }


}
