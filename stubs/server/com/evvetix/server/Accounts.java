// Part of the replacement server (ReplacementServer): the account endpoints of the app's ApiService:
// settings, sign-up and sign-in, OTPs, passwords, referral, device token, countries, profile, documents,
// emergency contacts, notifications, favourite drivers, cards and wallet.
package com.evvetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.evvetix.server.ReplacementServer.ApiError;
import static com.evvetix.server.ReplacementServer.num;
import static com.evvetix.server.ReplacementServer.ok;
import static com.evvetix.server.ReplacementServer.required;
import static com.evvetix.server.ReplacementServer.str;

/**
 * Binds thirty endpoint names to handlers that read the request's JSON body, change the shared
 * in-memory Store directly, and answer with an ok(...) object or throw ApiError with a numeric
 * code. Most handlers first resolve the caller with server.auth(body); settings, sign-up, OTP,
 * password and country calls do not. Several calls depend on an earlier one: send_otp or
 * forgot_password_otp appends an SMS holding a six-digit code, and checkOtp later accepts only the
 * latest code for that number. reset_password also needs an unexpired allowance from
 * forgot_password_otp. Card and wallet calls pass payment work to server.billing() and
 * server.trips().
 */
final class Accounts {
    /** The one card gateway; its id is the "type": 10 of the card calls. The app adds cash (id 1) itself. */
    static final int CARD_GATEWAY_ID = 10;

    private final ReplacementServer server;
    private final Store store;

    Accounts(ReplacementServer server) {
        this.server = server;
        // The store is fetched once here, so every handler works on the Store instance the server
        // held at construction.
        this.store = server.store();
    }

    /**
     * Must run before requests are served. The three handlers that take the whole Request
     * (register, update_profile, upload_document) also read its multipart files; the rest use only
     * the JSON body. get_countries is the only one bound with routeGet.
     */
    void register() {
        server.route("get_admin_settings", r -> adminSettings(r.body));
        server.route("register", this::registerUser);
        server.route("send_otp", r -> sendOtp(r.body));
        server.route("forgot_password_otp", r -> forgotPasswordOtp(r.body));
        server.route("forgot_password", r -> forgotPassword(r.body));
        server.route("reset_password", r -> resetPassword(r.body));
        server.route("login", r -> login(r.body));
        server.route("apply_referral", r -> applyReferral(r.body));
        server.route("get_referral_credit", r -> referralCredit(r.body));
        server.route("update_device_token", r -> updateDeviceToken(r.body));
        server.routeGet("get_countries", r -> countries());
        server.route("update_profile", this::updateProfile);
        server.route("get_documents", r -> documents(r.body));
        server.route("upload_document", this::uploadDocument);
        server.route("get_emergency_contacts", r -> contacts(r.body));
        server.route("add_emergency_contact", r -> addContact(r.body));
        server.route("update_emergency_contact", r -> updateContact(r.body));
        server.route("delete_emergency_contact", r -> deleteContact(r.body));
        server.route("get_notifications", r -> notifications(r.body));
        server.route("get_favourite_drivers", r -> favouriteDrivers(r.body));
        server.route("get_drivers_for_favourite", r -> driversForFavourite(r.body));
        server.route("add_favourite_driver", r -> addFavourite(r.body));
        server.route("remove_favourite_driver", r -> removeFavourite(r.body));
        server.route("get_cards", r -> cards(r.body));
        server.route("add_card", r -> addCard(r.body));
        server.route("set_default_card", r -> setDefaultCard(r.body));
        server.route("delete_card", r -> deleteCard(r.body));
        server.route("set_wallet_usage", r -> setWalletUsage(r.body));
        server.route("add_wallet_amount", r -> addWalletAmount(r.body));
        server.route("get_wallet_history", r -> walletHistory(r.body));
    }

    // ---- start and sign-in ----

    private JsonObject adminSettings(JsonObject body) {
        // No authentication is needed. The settings block is the same for every caller, and the
        // terms and privacy links point under this server's own base URL.
        Store.Settings s = store.settings;
        JsonObject settings = new JsonObject();
        settings.addProperty("android_user_app_version_code", s.androidUserAppVersionCode);
        settings.addProperty("is_force_update", s.isForceUpdate);
        settings.addProperty("admin_email", s.adminEmail);
        settings.addProperty("admin_phone", s.adminPhone);
        settings.addProperty("terms_url", server.baseUrl() + "terms");
        settings.addProperty("privacy_url", server.baseUrl() + "privacy");
        settings.addProperty("email_validation_enabled", s.emailValidationEnabled);
        settings.addProperty("phone_verification_enabled", s.phoneVerificationEnabled);
        settings.addProperty("login_by_email", s.loginByEmail);
        settings.addProperty("login_by_phone", s.loginByPhone);
        settings.addProperty("google_key", s.googleKey);
        settings.addProperty("eta_enabled", s.etaEnabled);
        settings.addProperty("schedule_buffer_minutes", s.scheduleBufferMinutes);
        settings.addProperty("skip_payment_flag", s.skipPaymentFlag);
        JsonObject out = ok("Settings");
        out.add("admin_settings", settings);
        // A valid session also learns of its running trip, so a restart can reopen it.
        Store.User user = store.users.get(str(body, "user_id"));
        // The token must equal the one from the last sign-up or login, because login replaces
        // user.token. A stale or missing token gets no trip fields, but it is not an error.
        if (user != null && user.token != null && user.token.equals(str(body, "token"))) {
            Store.Trip trip = store.currentTrip(user.id);
            if (trip != null) {
                out.addProperty("trip_id", trip.id);
                out.addProperty("is_trip_active", trip.isTripActive);
                out.addProperty("is_trip_ended", trip.isTripEnded);
            }
        }
        return out;
    }

    private JsonObject registerUser(ReplacementServer.Request request) throws IOException {
        JsonObject body = request.body;
        // The code is normalized and the phone reduced to digits, as send_otp does, so the
        // duplicate check and the OTP lookup use the same code+phone key as the SMS record.
        String code = Store.normalizeCode(required(body, "country_phone_code"));
        // Because a country is passed, checkPhone matches the country by ISO code. A blank country
        // makes it fall back to matching by phone code.
        String phone = checkPhone(code, str(body, "country"), required(body, "phone"));
        String email = str(body, "email").trim();
        String firstName = required(body, "first_name");
        // A blank login_by becomes manual. Any other value is treated as a social sign-in, which
        // must carry a social_unique_id.
        String loginBy = str(body, "login_by").trim().isEmpty() ? "manual" : str(body, "login_by").trim();
        String socialId = str(body, "social_unique_id").trim();
        // self is null here, so any existing user with this email makes the sign-up fail.
        checkEmail(email, null);
        if (store.userByPhone(code, phone) != null) {
            throw new ApiError(101, "This phone number is already registered");
        }
        // An OTP is demanded when either verification setting is on, so send_otp must have been
        // called for this code and phone beforehand.
        if (store.settings.phoneVerificationEnabled || store.settings.emailValidationEnabled) {
            checkOtp(code, phone, str(body, "otp"));
        }
        if (loginBy.equals("manual")) {
            checkNewPassword(str(body, "password"));
        } else if (socialId.isEmpty()) {
            throw new ApiError(101, "social_unique_id is required");
        } else if (store.userBySocialId(socialId) != null) {
            throw new ApiError(101, "This account is already registered");
        }
        // Every check above runs before any store change, so a rejected sign-up leaves users,
        // uploads and device tokens untouched.
        Store.User user = new Store.User();
        user.id = store.newId("u");
        user.firstName = firstName;
        user.lastName = str(body, "last_name").trim();
        user.email = email;
        user.phone = phone;
        user.countryPhoneCode = code;
        user.country = str(body, "country").trim();
        user.loginBy = loginBy;
        if (loginBy.equals("manual")) {
            user.setPassword(str(body, "password"));
        } else {
            user.socialUniqueId = socialId;
        }
        user.referralCode = Store.newReferralCode(store, firstName);
        user.deviceTimezone = str(body, "device_timezone");
        user.appVersion = str(body, "app_version");
        // Taking the device token here also clears it from any other user who held it (see
        // setDeviceToken).
        setDeviceToken(user, str(body, "device_token"));
        Multipart.FilePart picture = request.files.get("pictureData");
        if (picture != null) {
            user.picture = server.saveUpload(picture);
        }
        // The session token is issued at sign-up, so the reply signs the user in without a
        // separate login call.
        user.token = Store.newToken();
        store.users.put(user.id, user);
        user.isDocumentUploaded = store.documentsComplete(user.id);
        return userJson(user, "Your account has been created");
    }

    private JsonObject sendOtp(JsonObject body) {
        String code = Store.normalizeCode(required(body, "country_phone_code"));
        String phone = Store.digits(required(body, "phone"));
        // type 1 marks a request from the profile screen, where an already-registered number is an
        // error (102). Otherwise the reply is a success carrying code "102" as a string, and no
        // SMS is sent.
        boolean fromProfile = str(body, "type").trim().equals("1");
        if (store.userByPhone(code, phone) != null) {
            if (fromProfile) {
                throw new ApiError(102, "This phone number is already registered");
            }
            JsonObject out = ok("This phone number is already registered");
            out.addProperty("code", "102");
            return out;
        }
        sendOtpSms(code, phone);
        return ok("A verification code has been sent to " + code + phone);
    }

    private JsonObject forgotPasswordOtp(JsonObject body) {
        String code = Store.normalizeCode(required(body, "country_phone_code"));
        String phone = Store.digits(required(body, "phone"));
        Store.User user = store.userByPhone(code, phone);
        // Social sign-in accounts have no password to reset, so they get the same "not registered"
        // answer as an unknown number.
        if (user == null || !user.loginBy.equals("manual")) {
            throw new ApiError(103, "This phone number is not registered");
        }
        // Each request adds a fresh allowance. With otpValidMinutes at 10, a request at time t ms
        // allows a reset until t + 600000 ms. Older allowances stay in the list until a successful
        // reset clears them all for that number.
        Store.ResetAllowance allowance = new Store.ResetAllowance();
        allowance.phoneKey = code + phone;
        allowance.until = System.currentTimeMillis() + store.settings.otpValidMinutes * 60_000L;
        store.resetAllowances.add(allowance);
        sendOtpSms(code, phone);
        return ok("A verification code has been sent to " + code + phone);
    }

    private JsonObject resetPassword(JsonObject body) {
        String code = Store.normalizeCode(required(body, "country_phone_code"));
        String phone = Store.digits(required(body, "phone"));
        String password = str(body, "password");
        Store.User user = store.userByPhone(code, phone);
        Store.ResetAllowance allowance = null;
        // Any unexpired allowance for the number will do. The loop keeps the last one found, but
        // only whether one exists matters.
        for (Store.ResetAllowance candidate : store.resetAllowances) {
            if (candidate.phoneKey.equals(code + phone) && candidate.until >= System.currentTimeMillis()) {
                allowance = candidate;
            }
        }
        // The allowance is checked before the OTP. Without a recent forgot_password_otp, the
        // caller is told to request a new code even if the typed code is right.
        if (user == null || allowance == null) {
            throw new ApiError(101, "Please request a new verification code");
        }
        // checkOtp accepts the last code sent to this number, whether it came from send_otp or
        // from forgot_password_otp.
        checkOtp(code, phone, str(body, "otp"));
        checkNewPassword(password);
        user.setPassword(password);
        // Every allowance for the number is dropped, expired or not. Resetting again therefore
        // needs a new forgot_password_otp call.
        store.resetAllowances.removeIf(candidate -> candidate.phoneKey.equals(code + phone));
        return ok("Your password has been changed");
    }

    private JsonObject forgotPassword(JsonObject body) {
        String email = required(body, "email");
        Store.User user = store.userByEmail(email);
        if (user == null || !user.loginBy.equals("manual")) {
            throw new ApiError(103, "This email is not registered");
        }
        // The new password is the first eight characters of a fresh token. It replaces the old
        // password at once, before the mail is read, and the mail is only appended to
        // store.emails.
        String password = Store.newToken().substring(0, 8);
        user.setPassword(password);
        Store.Email mail = new Store.Email();
        mail.to = user.email;
        mail.subject = "Your new password";
        mail.body = "Hello " + user.firstName + ", your new password is " + password + ". Please change it after signing in.";
        mail.date = Store.now();
        store.emails.add(mail);
        return ok("A new password has been sent to " + user.email);
    }

    private JsonObject login(JsonObject body) {
        // The email field carries either an email or a phone number. A value containing @ is
        // looked up as an email; otherwise it is passed to userByPhone together with
        // country_phone_code, both as sent.
        String login = required(body, "email");
        String password = str(body, "password");
        if (password.isEmpty()) {
            throw new ApiError(101, "password is required");
        }
        Store.User user = login.contains("@") ? store.userByEmail(login)
                : store.userByPhone(str(body, "country_phone_code"), login);
        if (user == null) {
            throw new ApiError(103, "This account is not registered");
        }
        if (!user.checkPassword(password)) {
            throw new ApiError(104, "The password is wrong");
        }
        // Each login issues a new token, replacing the previous one, so an older token no longer
        // matches in get_admin_settings.
        user.token = Store.newToken();
        setDeviceToken(user, str(body, "device_token"));
        // app_version is overwritten only when it is sent, while device_token is ignored when
        // blank.
        if (!str(body, "app_version").isEmpty()) {
            user.appVersion = str(body, "app_version");
        }
        return userJson(user, "Signed in");
    }

    private JsonObject applyReferral(JsonObject body) {
        Store.User user = server.auth(body);
        // is_skip 1 skips the code check and crediting but still sets isReferral, so a later
        // apply_referral is refused with 105.
        if (num(body, "is_skip", 0) != 1) {
            if (user.isReferral == 1) {
                throw new ApiError(105, "A referral code has already been applied");
            }
            Store.User referrer = store.userByReferralCode(required(body, "referral_code"));
            // Compared by identity: a user cannot apply their own code.
            if (referrer == null || referrer == user) {
                throw new ApiError(105, "This referral code is not valid");
            }
            // Each side gets one ReferralCredit record of settings.referralBonus. For example, a
            // bonus of 5 gives both the new user and the referrer a record of 5.
            credit(user, referrer.id);
            credit(referrer, user.id);
        }
        user.isReferral = 1;
        JsonObject out = ok(num(body, "is_skip", 0) == 1 ? "Referral skipped" : "Referral code applied");
        out.addProperty("referral_code", user.referralCode);
        return out;
    }

    private void credit(Store.User user, String fromUserId) {
        Store.ReferralCredit credit = new Store.ReferralCredit();
        credit.userId = user.id;
        credit.fromUserId = fromUserId;
        credit.amount = store.settings.referralBonus;
        credit.date = Store.now();
        store.referralCredits.add(credit);
    }

    private JsonObject referralCredit(JsonObject body) {
        Store.User user = server.auth(body);
        JsonObject out = ok("Referral credit");
        // The balance is passed through Store.round before it is sent.
        out.addProperty("balance", Store.round(store.referralBalance(user.id)));
        out.addProperty("referral_code", user.referralCode);
        return out;
    }

    private JsonObject updateDeviceToken(JsonObject body) {
        Store.User user = server.auth(body);
        setDeviceToken(user, required(body, "device_token"));
        return ok("Device token updated");
    }

    /** A device belongs to the user who signed in on it last. */
    private void setDeviceToken(Store.User user, String deviceToken) {
        // A blank or null token changes nothing, so the user keeps the previous one.
        if (deviceToken == null || deviceToken.trim().isEmpty()) {
            return;
        }
        // Clearing the token from every other user keeps each device token on at most one user.
        // Note that the comparison uses the token as sent, while the value stored is trimmed.
        for (Store.User other : store.users.values()) {
            if (other != user && deviceToken.equals(other.deviceToken)) {
                other.deviceToken = null;
            }
        }
        user.deviceToken = deviceToken.trim();
    }

    private JsonObject countries() {
        // The min_length and max_length sent here are the same limits checkPhone enforces on
        // sign-up and on profile changes.
        JsonArray list = new JsonArray();
        for (Store.Country country : store.countries) {
            JsonObject item = new JsonObject();
            item.addProperty("iso", country.iso);
            item.addProperty("country_name", country.countryName);
            item.addProperty("country_phone_code", country.countryPhoneCode);
            item.addProperty("min_length", country.minLength);
            item.addProperty("max_length", country.maxLength);
            list.add(item);
        }
        JsonObject out = ok("Countries");
        out.add("countries", list);
        return out;
    }

    // ---- profile ----

    private JsonObject updateProfile(ReplacementServer.Request request) throws IOException {
        JsonObject body = request.body;
        Store.User user = server.auth(body);
        // A manual account must send its current password for any profile change, even one that
        // keeps the password. Social accounts skip this check.
        if (user.loginBy.equals("manual") && !user.checkPassword(str(body, "old_password"))) {
            throw new ApiError(104, "The current password is wrong");
        }
        String newPassword = str(body, "new_password");
        // The new password is validated here but written only after every other check passes.
        if (!newPassword.isEmpty()) {
            checkNewPassword(newPassword);
        }
        String email = str(body, "email").trim();
        if (!email.isEmpty()) {
            checkEmail(email, user);
        }
        // A blank code or phone keeps the stored one. A new phone is checked only by phone code,
        // because an empty country is passed.
        String code = str(body, "country_phone_code").trim().isEmpty() ? user.countryPhoneCode
                : Store.normalizeCode(str(body, "country_phone_code"));
        String phone = str(body, "phone").trim().isEmpty() ? user.phone : checkPhone(code, "", str(body, "phone"));
        // The owner lookup also drives the OTP rule. An unchanged number finds the user
        // themselves, so owner is non-null and no OTP is needed. A new, unused number gives null
        // and needs an OTP when phone verification is on.
        Store.User owner = store.userByPhone(code, phone);
        if (owner != null && owner != user) {
            throw new ApiError(101, "This phone number is already registered");
        }
        if (store.settings.phoneVerificationEnabled && owner == null) {
            checkOtp(code, phone, str(body, "otp"));
        }
        // Every check comes before this first write, so the picture upload and the field changes
        // happen only for an accepted request.
        Multipart.FilePart picture = request.files.get("pictureData");
        if (picture != null) {
            user.picture = server.saveUpload(picture);
        }
        if (!newPassword.isEmpty()) {
            user.setPassword(newPassword);
        }
        if (!str(body, "first_name").trim().isEmpty()) {
            user.firstName = str(body, "first_name").trim();
        }
        // Unlike first_name and email, these four fields are overwritten even when blank, so a
        // request that omits them clears them.
        user.lastName = str(body, "last_name").trim();
        if (!email.isEmpty()) {
            user.email = email;
        }
        user.countryPhoneCode = code;
        user.phone = phone;
        user.city = str(body, "city").trim();
        user.address = str(body, "address").trim();
        user.zipCode = str(body, "zip_code").trim();
        return userJson(user, "Your profile has been updated");
    }

    // ---- documents ----

    private JsonObject documents(JsonObject body) {
        Store.User user = server.auth(body);
        JsonArray list = new JsonArray();
        // One entry per document type in the store, uploaded or not. A missing upload comes out
        // with empty strings and is_uploaded 0.
        for (Store.DocumentType type : store.documentTypes) {
            list.add(documentJson(type, store.userDocument(user.id, type.id)));
        }
        JsonObject out = ok("Documents");
        out.add("documents", list);
        return out;
    }

    private JsonObject uploadDocument(ReplacementServer.Request request) throws IOException {
        JsonObject body = request.body;
        Store.User user = server.auth(body);
        String documentId = required(body, "document_id");
        Store.DocumentType type = null;
        for (Store.DocumentType candidate : store.documentTypes) {
            if (candidate.id.equals(documentId)) {
                type = candidate;
            }
        }
        // An unknown document_id is rejected with 101 before any field is read.
        if (type == null) {
            throw new ApiError(101, "Unknown document");
        }
        String uniqueCode = str(body, "unique_code").trim();
        if (type.isUniqueCode && uniqueCode.isEmpty()) {
            throw new ApiError(101, "The document number is required");
        }
        String expiredDate = str(body, "expired_date").trim();
        // Only types flagged isExpiredDate need an expiry date. For other types, whatever string
        // is sent is stored unparsed.
        if (type.isExpiredDate) {
            if (expiredDate.isEmpty()) {
                throw new ApiError(101, "The expiry date is required");
            }
            // expired_date must be an ISO-8601 instant with time and zone, the form Instant.parse
            // takes. A plain date fails to parse and gets "not valid". The ApiError thrown for a
            // past date is not a DateTimeParseException, so it passes through this catch
            // unchanged.
            try {
                if (!Instant.parse(expiredDate).isAfter(Instant.now())) {
                    throw new ApiError(101, "The document has expired");
                }
            } catch (DateTimeParseException e) {
                throw new ApiError(101, "The expiry date is not valid");
            }
        }
        Store.UserDocument document = store.userDocument(user.id, type.id);
        Multipart.FilePart picture = request.files.get("pictureData");
        // A picture is required on the first upload. Later calls may change only the number or
        // expiry and keep the saved picture.
        if (picture == null && (document == null || document.picture.isEmpty())) {
            throw new ApiError(101, "A picture of the document is required");
        }
        // The record is created and added only after all checks pass, so a rejected upload adds
        // nothing to userDocuments.
        if (document == null) {
            document = new Store.UserDocument();
            document.userId = user.id;
            document.documentId = type.id;
            store.userDocuments.add(document);
        }
        if (picture != null) {
            document.picture = server.saveUpload(picture);
        }
        // The number and expiry are overwritten on each call, with blanks when they are not sent.
        document.uniqueCode = uniqueCode;
        document.expiredDate = expiredDate;
        // Recomputed after every upload, so the flag changes as soon as the store counts the
        // user's documents as complete.
        user.isDocumentUploaded = store.documentsComplete(user.id);
        // This reply is built from documentJson with success and message added, rather than from
        // ok().
        JsonObject out = documentJson(type, document);
        out.addProperty("success", true);
        out.addProperty("message", "Document uploaded");
        out.addProperty("is_document_uploaded", user.isDocumentUploaded);
        return out;
    }

    private static JsonObject documentJson(Store.DocumentType type, Store.UserDocument document) {
        JsonObject out = new JsonObject();
        out.addProperty("id", type.id);
        out.addProperty("name", type.name);
        out.addProperty("document_picture", document == null ? "" : document.picture);
        out.addProperty("expired_date", document == null ? "" : document.expiredDate);
        out.addProperty("unique_code", document == null ? "" : document.uniqueCode);
        out.addProperty("is_unique_code", type.isUniqueCode);
        out.addProperty("is_expired_date", type.isExpiredDate);
        // A record without a picture counts as not uploaded, the same as no record at all.
        out.addProperty("is_uploaded", document == null || document.picture.isEmpty() ? 0 : 1);
        out.addProperty("option", type.option);
        return out;
    }

    // ---- emergency contacts ----

    private JsonObject contacts(JsonObject body) {
        Store.User user = server.auth(body);
        JsonArray list = new JsonArray();
        // Contacts of all users share one map, so each listing filters by owner.
        for (Store.Contact contact : store.contacts.values()) {
            if (contact.userId.equals(user.id)) {
                list.add(contactJson(contact));
            }
        }
        JsonObject out = ok("Emergency contacts");
        out.add("emergency_contact_list", list);
        return out;
    }

    private JsonObject addContact(JsonObject body) {
        Store.User user = server.auth(body);
        String phone = contactPhone(required(body, "phone"));
        // The user's contacts are counted across the shared map. With a limit of 3, a user who
        // already has 3 is refused with 107.
        int count = 0;
        for (Store.Contact contact : store.contacts.values()) {
            if (contact.userId.equals(user.id)) {
                count++;
            }
        }
        if (count >= store.settings.maxEmergencyContacts) {
            throw new ApiError(107, "You can add at most " + store.settings.maxEmergencyContacts + " emergency contacts");
        }
        Store.Contact contact = new Store.Contact();
        contact.id = store.newId("ec");
        contact.userId = user.id;
        contact.phone = phone;
        // A blank name falls back to the normalized phone. The share flag defaults to 1 when it is
        // not sent.
        contact.name = str(body, "name").trim().isEmpty() ? phone : str(body, "name").trim();
        contact.isAlwaysShareRideDetail = (int) num(body, "is_always_share_ride_detail", 1);
        store.contacts.put(contact.id, contact);
        JsonObject out = ok("Emergency contact added");
        out.add("emergency_contact", contactJson(contact));
        return out;
    }

    private JsonObject updateContact(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Contact contact = ownContact(user, body);
        if (!str(body, "phone").trim().isEmpty()) {
            contact.phone = contactPhone(str(body, "phone"));
        }
        if (!str(body, "name").trim().isEmpty()) {
            contact.name = str(body, "name").trim();
        }
        // The current value is the default passed to num, so an absent flag keeps it.
        contact.isAlwaysShareRideDetail = (int) num(body, "is_always_share_ride_detail", contact.isAlwaysShareRideDetail);
        JsonObject out = ok("Emergency contact updated");
        out.add("emergency_contact", contactJson(contact));
        return out;
    }

    private JsonObject deleteContact(JsonObject body) {
        Store.User user = server.auth(body);
        // ownContact throws before anything is removed when the id is unknown or belongs to
        // someone else.
        store.contacts.remove(ownContact(user, body).id);
        return ok("Emergency contact deleted");
    }

    private Store.Contact ownContact(Store.User user, JsonObject body) {
        // Another user's contact id gets the same 101 as an id that does not exist.
        Store.Contact contact = store.contacts.get(required(body, "emergency_contact_detail_id"));
        if (contact == null || !contact.userId.equals(user.id)) {
            throw new ApiError(101, "Unknown emergency contact");
        }
        return contact;
    }

    /** Digits, with a leading '+' kept; display-formatted numbers are accepted. */
    private static String contactPhone(String phone) {
        // Everything except digits is dropped, and at least three digits must remain. For example,
        // "+1 (555) 010-0199" becomes "+15550100199", keeping the leading plus.
        String digits = Store.digits(phone);
        if (digits.length() < 3) {
            throw new ApiError(101, "The phone number is not valid");
        }
        return (phone.trim().startsWith("+") ? "+" : "") + digits;
    }

    /** "(555) 010-0199" for ten digits, "+1 (555) 010-0199" for eleven starting with 1, else as stored. */
    static String displayPhone(String phone) {
        // Any other digit count, such as twelve, returns the stored string unchanged, with any
        // plus included.
        String digits = Store.digits(phone);
        if (digits.length() == 11 && digits.startsWith("1")) {
            return "+1 " + displayPhone(digits.substring(1));
        }
        if (digits.length() == 10) {
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        }
        return phone;
    }

    private static JsonObject contactJson(Store.Contact contact) {
        JsonObject out = new JsonObject();
        out.addProperty("id", contact.id);
        out.addProperty("name", contact.name);
        out.addProperty("phone", contact.phone);
        out.addProperty("display_phone", displayPhone(contact.phone));
        out.addProperty("is_always_share_ride_detail", contact.isAlwaysShareRideDetail);
        return out;
    }

    // ---- notifications ----

    private JsonObject notifications(JsonObject body) {
        Store.User user = server.auth(body);
        JsonArray list = new JsonArray();
        List<Store.Push> pushes = store.pushesOf(user.id);
        // Walks the list backwards, so the reply reverses the order pushesOf returns.
        for (int i = pushes.size() - 1; i >= 0; i--) {
            JsonObject item = new JsonObject();
            item.addProperty("id", pushes.get(i).id);
            item.addProperty("message", pushes.get(i).message);
            item.addProperty("date", pushes.get(i).date);
            list.add(item);
        }
        JsonObject out = ok("Notifications");
        out.add("notifications", list);
        return out;
    }

    // ---- favourite drivers ----

    private JsonObject favouriteDrivers(JsonObject body) {
        Store.User user = server.auth(body);
        JsonArray list = new JsonArray();
        // driverBrief dereferences the lookup, so every id kept here must still name a driver in
        // store.drivers. addFavourite only admits ids that do.
        for (String id : user.favouriteDriverIds) {
            list.add(driverBrief(store.drivers.get(id)));
        }
        JsonObject out = ok("Favourite drivers");
        out.add("favourite_drivers", list);
        return out;
    }

    /** Drivers of the user's completed trips that are not favourites yet. */
    private JsonObject driversForFavourite(JsonObject body) {
        Store.User user = server.auth(body);
        Set<String> ids = new LinkedHashSet<>();
        for (Store.Trip trip : store.trips.values()) {
            // A trip counts as completed when its status is 9 and it is not cancelled. The
            // LinkedHashSet keeps each driver once, in the order the trips map is iterated.
            if (trip.userId.equals(user.id) && trip.status == 9 && !trip.cancelled
                    && !user.favouriteDriverIds.contains(trip.providerId)) {
                ids.add(trip.providerId);
            }
        }
        JsonArray list = new JsonArray();
        for (String id : ids) {
            list.add(driverBrief(store.drivers.get(id)));
        }
        JsonObject out = ok("Drivers");
        out.add("favourite_drivers", list);
        return out;
    }

    private JsonObject addFavourite(JsonObject body) {
        Store.User user = server.auth(body);
        String providerId = required(body, "provider_id");
        // Only drivers present in store.drivers are accepted, which keeps the lookups in
        // favouriteDrivers from returning null.
        if (!store.drivers.containsKey(providerId)) {
            throw new ApiError(101, "Unknown driver");
        }
        user.favouriteDriverIds.add(providerId);
        return ok("Driver added to your favourites");
    }

    private JsonObject removeFavourite(JsonObject body) {
        Store.User user = server.auth(body);
        // Removing an id that is not a favourite still answers ok.
        user.favouriteDriverIds.remove(required(body, "provider_id"));
        return ok("Driver removed from your favourites");
    }

    private static JsonObject driverBrief(Store.Driver driver) {
        JsonObject out = new JsonObject();
        out.addProperty("provider_id", driver.id);
        out.addProperty("picture", driver.photoPath);
        out.addProperty("first_name", driver.firstName);
        out.addProperty("last_name", driver.lastName);
        return out;
    }

    // ---- cards and wallet ----

    private JsonObject cards(JsonObject body) {
        Store.User user = server.auth(body);
        JsonArray list = new JsonArray();
        for (Store.Card card : store.cardsOf(user.id)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", card.id);
            item.addProperty("is_default", card.isDefault);
            item.addProperty("last_four", card.lastFour);
            item.addProperty("card_type", card.cardType);
            list.add(item);
        }
        JsonObject out = ok("Cards");
        out.add("card", list);
        // The card list is sent together with the gateway list and the wallet state, so the
        // payment screen needs only this one call.
        out.add("payment_gateway", paymentGateways());
        out.addProperty("wallet", user.wallet);
        out.addProperty("wallet_currency_code", store.settings.currencyCode);
        out.addProperty("is_use_wallet", user.isUseWallet);
        return out;
    }

    static JsonArray paymentGateways() {
        // Lists only the card gateway, with id CARD_GATEWAY_ID.
        JsonObject card = new JsonObject();
        card.addProperty("id", CARD_GATEWAY_ID);
        card.addProperty("name", "Card");
        JsonArray list = new JsonArray();
        list.add(card);
        return list;
    }

    private JsonObject addCard(JsonObject body) {
        Store.User user = server.auth(body);
        String paymentToken = required(body, "payment_token");
        String lastFour = required(body, "last_four");
        // Must be exactly four ASCII digits. For example, "4242" passes, but "424" and "42a2" get
        // 101.
        if (!lastFour.matches("[0-9]{4}")) {
            throw new ApiError(101, "last_four must be four digits");
        }
        Store.Card card = new Store.Card();
        card.id = store.newId("card");
        card.userId = user.id;
        card.paymentToken = paymentToken;
        card.lastFour = lastFour;
        card.cardType = required(body, "card_type");
        // The first card a user adds becomes the default. Later cards are added as non-default
        // until set_default_card picks one.
        card.isDefault = store.defaultCard(user.id) == null ? 1 : 0;
        store.cards.put(card.id, card);
        return ok("Card added");
    }

    private JsonObject setDefaultCard(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Card chosen = ownCard(user, body);
        for (Store.Card card : store.cardsOf(user.id)) {
            // After this loop, exactly one of the user's cards is the default.
            card.isDefault = card == chosen ? 1 : 0;
        }
        // Once the default card changes, server.trips() is asked to retry the user's unpaid trips.
        server.trips().retryUnpaid(user);
        return ok("Default card changed");
    }

    private JsonObject deleteCard(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Card card = ownCard(user, body);
        // Any unpaid trip blocks deleting any of the user's cards, not only this one, with code
        // 464.
        if (!store.unpaidTrips(user.id).isEmpty()) {
            throw new ApiError(464, "A payment on your card is still pending");
        }
        store.cards.remove(card.id);
        return ok("Card deleted");
    }

    private Store.Card ownCard(Store.User user, JsonObject body) {
        Store.Card card = store.cards.get(required(body, "card_id"));
        if (card == null || !card.userId.equals(user.id)) {
            throw new ApiError(101, "Unknown card");
        }
        return card;
    }

    private JsonObject setWalletUsage(JsonObject body) {
        Store.User user = server.auth(body);
        // Only the exact value 1 turns the wallet on. Any other number, or an absent field, turns
        // it off.
        user.isUseWallet = num(body, "is_use_wallet", 0) == 1 ? 1 : 0;
        return ok(user.isUseWallet == 1 ? "The wallet pays first" : "The wallet is not used");
    }

    private JsonObject addWalletAmount(JsonObject body) {
        Store.User user = server.auth(body);
        double amount = ReplacementServer.requiredNum(body, "wallet");
        if (amount <= 0) {
            throw new ApiError(101, "The amount must be more than 0");
        }
        // Without card_id the default card pays. A card belonging to another user, or no card at
        // all, gets 108.
        Store.Card card = str(body, "card_id").isEmpty() ? store.defaultCard(user.id) : store.cards.get(str(body, "card_id"));
        if (card == null || !card.userId.equals(user.id)) {
            throw new ApiError(108, "Please add a card first");
        }
        // The wallet is credited only after billing accepts the charge. A declined charge leaves
        // the wallet unchanged and returns 110.
        if (!server.billing().charge(user.id, card.id, Store.round(amount), "Wallet top-up")) {
            throw new ApiError(110, "The payment was declined");
        }
        store.addWalletEntry(user, amount, "Wallet top-up");
        JsonObject out = ok("Amount added to your wallet");
        out.addProperty("wallet", user.wallet);
        out.addProperty("wallet_currency_code", store.settings.currencyCode);
        return out;
    }

    private JsonObject walletHistory(JsonObject body) {
        Store.User user = server.auth(body);
        JsonArray list = new JsonArray();
        // The history of all users is one list, walked backwards so this user's entries come out
        // in reverse order of insertion.
        for (int i = store.walletHistory.size() - 1; i >= 0; i--) {
            Store.WalletEntry entry = store.walletHistory.get(i);
            if (entry.userId.equals(user.id)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", entry.id);
                item.addProperty("amount", entry.amount);
                item.addProperty("total_wallet_amount", entry.totalWalletAmount);
                item.addProperty("description", entry.description);
                item.addProperty("date", entry.date);
                list.add(item);
            }
        }
        JsonObject out = ok("Wallet history");
        out.add("wallet_history", list);
        return out;
    }

    // ---- helpers ----

    /** Sends a new code to the number by SMS; only its owner learns it, from the SMS. */
    private void sendOtpSms(String code, String phone) {
        // Each call appends a new SMS with a new six-digit code. Earlier codes stay stored, but
        // checkOtp accepts only the latest one.
        String otp = Store.randomDigits(6);
        Store.Sms sms = new Store.Sms();
        sms.phone = code + phone;
        sms.otp = otp;
        sms.message = "Your verification code is " + otp;
        sms.date = Store.now();
        store.sms.add(sms);
    }

    /** The proof that the number is the user's: the code typed must be the last one sent to it by SMS. */
    private void checkOtp(String code, String phone, String otp) {
        String sent = null;
        // Every SMS is scanned and the last match wins. After two send_otp calls, only the second
        // code passes. The typed code is trimmed; the stored one is compared exactly.
        for (Store.Sms sms : store.sms) {
            if (sms.otp != null && sms.phone.equals(code + phone)) {
                sent = sms.otp;
            }
        }
        if (sent == null || !sent.equals(otp.trim())) {
            throw new ApiError(111, "The OTP is wrong");
        }
    }

    /** The digits of the phone, within the country's lengths when the country is known. */
    private String checkPhone(String code, String iso, String phone) {
        String digits = Store.digits(phone);
        for (Store.Country country : store.countries) {
            // With an ISO code, the country is matched by ISO. Otherwise every country with this
            // phone code applies its lengths, and the number must fit all of them. Limits of 8 and
            // 9 give the message "must have 8 to 9 digits"; 10 and 10 give "must have 10 digits".
            boolean match = iso.isEmpty() ? country.countryPhoneCode.equals(code) : country.iso.equalsIgnoreCase(iso.trim());
            if (match && (digits.length() < country.minLength || digits.length() > country.maxLength)) {
                throw new ApiError(101, "The phone number must have " + country.minLength
                        + (country.maxLength != country.minLength ? " to " + country.maxLength : "") + " digits");
            }
        }
        // A number whose country is not in the list has no length limits, so only an empty digit
        // string is refused here.
        if (digits.isEmpty()) {
            throw new ApiError(101, "phone is required");
        }
        return digits;
    }

    /** Required when email validation is on; well-formed and not another user's. */
    private void checkEmail(String email, Store.User self) {
        if (email.isEmpty()) {
            if (store.settings.emailValidationEnabled) {
                throw new ApiError(101, "email is required");
            }
            return;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(101, "The email address is not valid");
        }
        // Passing self lets a user keep their own email on a profile update without it counting as
        // taken.
        Store.User owner = store.userByEmail(email);
        if (owner != null && owner != self) {
            throw new ApiError(101, "This email is already registered");
        }
    }

    private static void checkNewPassword(String password) {
        // At least six UTF-16 characters, with no other strength rule. A null password fails as
        // well.
        if (password == null || password.length() < 6) {
            throw new ApiError(101, "The password must have at least 6 characters");
        }
    }

    /**
     * The session token is returned together with the profile, so the register, login and
     * update_profile replies all carry it.
     */
    private JsonObject userJson(Store.User user, String message) {
        JsonObject out = ok(message);
        out.addProperty("user_id", user.id);
        out.addProperty("token", user.token);
        out.addProperty("first_name", user.firstName);
        out.addProperty("last_name", user.lastName);
        out.addProperty("email", user.email);
        out.addProperty("phone", user.phone);
        out.addProperty("country_phone_code", user.countryPhoneCode);
        out.addProperty("country", user.country);
        out.addProperty("city", user.city);
        out.addProperty("address", user.address);
        out.addProperty("zip_code", user.zipCode);
        out.addProperty("picture", user.picture);
        out.addProperty("social_unique_id", user.socialUniqueId);
        out.addProperty("login_by", user.loginBy);
        out.addProperty("referral_code", user.referralCode);
        out.addProperty("is_referral", user.isReferral);
        out.addProperty("is_document_uploaded", user.isDocumentUploaded);
        out.addProperty("is_approved", user.isApproved);
        out.addProperty("currency_symbol", store.settings.currencySymbol);
        return out;
    }
}
