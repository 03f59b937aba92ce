// Part of the replacement server (ReplacementServer): its whole state, kept in memory, and the seed data
// a fresh server starts with (countries, document types, promo codes, drivers, two users, a place list).
package com.evvetix.server;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Store {
    /** The one timestamp format of the server, always UTC. */
    static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Admin and city settings; tests may change them. */
    public static class Settings {
        public String androidUserAppVersionCode = "1.0";
        public boolean isForceUpdate = false;
        public String adminEmail = "support@evvetix.example";
        public String adminPhone = "(555) 010-0199";
        public boolean emailValidationEnabled = true;
        public boolean phoneVerificationEnabled = true;
        public boolean loginByEmail = true;
        public boolean loginByPhone = true;
        public String googleKey = "replacement-server-key";
        public boolean etaEnabled = true;
        public int scheduleBufferMinutes = 30;
        public int skipPaymentFlag = 0;
        // city: currency, unit (1 km), fares
        public String currencyCode = "USD";
        public String currencySymbol = "$";
        public String timeZone = TimeZone.getDefault().getID();
        public int unit = 1;
        public double basePrice = 3.0;
        public double pricePerKm = 1.5;
        public double pricePerMinute = 0.25;
        public double minFare = 7.0;
        public double taxPercent = 0;
        public double cancelCharge = 5.0;
        /** Price of a waiting minute after the free seconds; 0 = waiting is free. */
        public double waitTimePrice = 0.5;
        public int freeWaitSeconds = 180;
        public boolean cashAllowed = true;
        public boolean cardPromoAllowed = true;
        public boolean cashPromoAllowed = true;
        /** When on, a completed trip waits for the passenger's tip (push 240). */
        public boolean tipsEnabled = false;
        public double referralBonus = 5.0;
        /** Speed the Google stand-in paths assume, km/h. */
        public double speedKmh = 30;
        public int maxEmergencyContacts = 5;
        public int otpValidMinutes = 10;
    }

    public static class Country {
        public String iso, countryName, countryPhoneCode;
        public int minLength, maxLength;

        Country(String iso, String countryName, String countryPhoneCode, int minLength, int maxLength) {
            this.iso = iso;
            this.countryName = countryName;
            this.countryPhoneCode = countryPhoneCode;
            this.minLength = minLength;
            this.maxLength = maxLength;
        }
    }

    public static class User {
        public String id, token, firstName = "", lastName = "", email = "", phone = "", countryPhoneCode = "",
                country = "", city = "", address = "", zipCode = "", picture = "", socialUniqueId = "", loginBy = "manual",
                referralCode, deviceToken, deviceTimezone = "", appVersion = "";
        String passwordHash = "";
        public int isReferral, isDocumentUploaded, isApproved = 1;
        public int isUseWallet;
        public double wallet;
        public final Set<String> favouriteDriverIds = new LinkedHashSet<>();
        public final Set<String> usedPromoIds = new LinkedHashSet<>();

        public boolean checkPassword(String password) {
            return !passwordHash.isEmpty() && passwordHash.equals(hash(password, passwordHash.split(":")[0]));
        }

        public void setPassword(String password) {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            passwordHash = hash(password, Base64.getEncoder().encodeToString(salt));
        }
    }

    public static class DocumentType {
        public String id, name;
        public boolean isUniqueCode, isExpiredDate;
        /** 1 = mandatory. */
        public int option;

        DocumentType(String id, String name, boolean isUniqueCode, boolean isExpiredDate, int option) {
            this.id = id;
            this.name = name;
            this.isUniqueCode = isUniqueCode;
            this.isExpiredDate = isExpiredDate;
            this.option = option;
        }
    }

    /** A user's upload for one document type. */
    public static class UserDocument {
        public String userId, documentId, picture = "", uniqueCode = "", expiredDate = "";
    }

    public static class Card {
        public String id, userId, paymentToken, lastFour, cardType;
        public int isDefault;
    }

    public static class WalletEntry {
        public String id, userId, description, date;
        public double amount, totalWalletAmount;
    }

    public static class Contact {
        public String id, userId, name, phone;
        public int isAlwaysShareRideDetail;
    }

    public static class Driver {
        public String id, firstName, lastName, photoPath, phone, carModel, carNumber;
        public double rating;
        public int ratingCount;
        public double latitude, longitude, bearing;
        /** The trip the driver is on, null when free. */
        public String tripId;
    }

    public static class Promo {
        public String id, code;
        /** Percent off when true, else a fixed amount off. */
        public boolean isPercent;
        public double value;
        public boolean active, cardAllowed, cashAllowed;

        Promo(String id, String code, boolean isPercent, double value, boolean active, boolean cardAllowed, boolean cashAllowed) {
            this.id = id;
            this.code = code;
            this.isPercent = isPercent;
            this.value = value;
            this.active = active;
            this.cardAllowed = cardAllowed;
            this.cashAllowed = cashAllowed;
        }
    }

    public static class ReferralCredit {
        public String userId, fromUserId, date;
        public double amount;
    }

    public static class Trip {
        public String id, userId, tripNumber, providerId = "", sourceAddress = "", destinationAddress = "",
                promoId = "", invoiceNumber = "", review = "";
        public long createdAt, acceptedAt, arrivedAt, startedAt, completedAt, bookingTime;
        public int status, roleType = 2, paymentType, isTripActive, isTripEnded, isPaid, tipStatus;
        public boolean isSchedule, cancelled, waitingForTip, rideActive;
        public String cancelledBy = "", cancelReason = "", carMake = "", carModel = "", carYear = "";
        public double pickupLat, pickupLng, dropLat, dropLng;
        /** Driver positions since the trip started, [lat, lng]. */
        public final List<double[]> points = new ArrayList<>();
        public double distance, durationMinutes, waitMinutes;
        public double basePrice, distancePrice, timePrice, waitTimePrice, tax, promoPayment, walletPayment,
                tip, total;
        /** Amount of a failed card charge still owed (a pending payment). */
        public double owed;
        public int minFareFlag;
        public double rating;

        public boolean hasDestination() {
            return dropLat != 0 || dropLng != 0;
        }
    }

    /** One push to a device; also a row of get_notifications. */
    public static class Push {
        public String id, userId, deviceToken, customData, message, date;
    }

    public static class Sms {
        public String phone, message, otp, date;
    }

    public static class Email {
        public String to, subject, body, date;
    }

    public static class Place {
        public String id, description;
        public double lat, lng;

        Place(String id, String description, double lat, double lng) {
            this.id = id;
            this.description = description;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** A number allowed to set a new password after forgot_password_otp, until the time given. */
    static class ResetAllowance {
        String phoneKey;
        long until;
    }

    public final Settings settings = new Settings();
    public final List<Country> countries = new ArrayList<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<DocumentType> documentTypes = new ArrayList<>();
    public final List<UserDocument> userDocuments = new ArrayList<>();
    public final Map<String, Card> cards = new LinkedHashMap<>();
    public final List<WalletEntry> walletHistory = new ArrayList<>();
    public final Map<String, Contact> contacts = new LinkedHashMap<>();
    public final Map<String, Driver> drivers = new LinkedHashMap<>();
    public final List<Promo> promos = new ArrayList<>();
    public final List<ReferralCredit> referralCredits = new ArrayList<>();
    public final Map<String, Trip> trips = new LinkedHashMap<>();
    public final List<Push> pushes = new ArrayList<>();
    public final List<Sms> sms = new ArrayList<>();
    public final List<Email> emails = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();
    final List<ResetAllowance> resetAllowances = new ArrayList<>();
    private int nextId = 100; // above the seed ids (u1, u2, card1, ...)
    private int nextTripNumber = 1001;

    Store() {
        seed();
    }

    private void seed() {
        countries.add(new Country("US", "United States", "+1", 10, 10));
        countries.add(new Country("CA", "Canada", "+1", 10, 10));
        countries.add(new Country("GB", "United Kingdom", "+44", 10, 10));
        countries.add(new Country("IN", "India", "+91", 10, 10));
        countries.add(new Country("AU", "Australia", "+61", 9, 9));
        countries.add(new Country("DE", "Germany", "+49", 10, 11));
        countries.add(new Country("FR", "France", "+33", 9, 9));
        countries.add(new Country("ES", "Spain", "+34", 9, 9));
        countries.add(new Country("IT", "Italy", "+39", 9, 10));
        countries.add(new Country("BR", "Brazil", "+55", 10, 11));
        countries.add(new Country("MX", "Mexico", "+52", 10, 10));
        countries.add(new Country("ZA", "South Africa", "+27", 9, 9));
        countries.add(new Country("AE", "United Arab Emirates", "+971", 9, 9));
        countries.add(new Country("SG", "Singapore", "+65", 8, 8));
        countries.add(new Country("JP", "Japan", "+81", 10, 10));

        documentTypes.add(new DocumentType("doc1", "National ID", true, true, 1));
        documentTypes.add(new DocumentType("doc2", "Proof of address", false, false, 0));

        promos.add(new Promo("promo1", "SAVE10", true, 10, true, true, true));
        promos.add(new Promo("promo2", "FLAT5", false, 5, true, true, false));
        promos.add(new Promo("promo3", "EXPIRED20", true, 20, false, true, true));

        addDriver("p1", "Daniel", "Reyes", "+15550100101", "Toyota Prius", "7ABC123", 4.8, 37.7793, -122.4193);
        addDriver("p2", "Priya", "Shah", "+15550100102", "Honda Civic", "8XYZ456", 4.6, 37.7880, -122.4075);
        addDriver("p3", "Tom", "Becker", "+15550100103", "Tesla Model 3", "9EVX789", 4.9, 37.7694, -122.4862);

        places.add(new Place("place1", "Union Square, San Francisco, CA, USA", 37.7880, -122.4075));
        places.add(new Place("place2", "Ferry Building, San Francisco, CA, USA", 37.7955, -122.3937));
        places.add(new Place("place3", "Golden Gate Park, San Francisco, CA, USA", 37.7694, -122.4862));
        places.add(new Place("place4", "San Francisco International Airport, CA, USA", 37.6213, -122.3790));
        places.add(new Place("place5", "Oracle Park, San Francisco, CA, USA", 37.7786, -122.3893));
        places.add(new Place("place6", "Pier 39, San Francisco, CA, USA", 37.8087, -122.4098));
        places.add(new Place("place7", "Mission Dolores Park, San Francisco, CA, USA", 37.7596, -122.4269));
        places.add(new Place("place8", "City Hall, San Francisco, CA, USA", 37.7793, -122.4193));

        User jane = addSeedUser("u1", "Jane", "Doe", "jane@example.com", "5550100001", "secret123", "JANE10");
        UserDocument document = new UserDocument();
        document.userId = jane.id;
        document.documentId = "doc1";
        document.picture = "uploads/document_seed.png";
        document.uniqueCode = "ID-0001";
        document.expiredDate = "2099-12-31T00:00:00.000Z";
        userDocuments.add(document);

        User john = addSeedUser("u2", "John", "Roe", "john@example.com", "5550100002", "secret123", "JOHN25");
        userDocuments.add(copyDocument(document, john.id, "ID-0002"));
        john.wallet = 25.0;
        Card card = new Card();
        card.id = "card1";
        card.userId = john.id;
        card.paymentToken = "tok_seed";
        card.lastFour = "4242";
        card.cardType = "visa";
        card.isDefault = 1;
        cards.put(card.id, card);
    }

    private void addDriver(String id, String firstName, String lastName, String phone, String carModel,
                           String carNumber, double rating, double lat, double lng) {
        Driver driver = new Driver();
        driver.id = id;
        driver.firstName = firstName;
        driver.lastName = lastName;
        driver.photoPath = "uploads/driver_" + id + ".png";
        driver.phone = phone;
        driver.carModel = carModel;
        driver.carNumber = carNumber;
        driver.rating = rating;
        driver.ratingCount = 10;
        driver.latitude = lat;
        driver.longitude = lng;
        drivers.put(id, driver);
    }

    private User addSeedUser(String id, String firstName, String lastName, String email, String phone,
                             String password, String referralCode) {
        User user = new User();
        user.id = id;
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        user.phone = phone;
        user.countryPhoneCode = "+1";
        user.country = "US";
        user.city = "San Francisco";
        user.setPassword(password);
        user.referralCode = referralCode;
        user.isReferral = 1;
        user.isDocumentUploaded = 1;
        users.put(id, user);
        return user;
    }

    private static UserDocument copyDocument(UserDocument from, String userId, String uniqueCode) {
        UserDocument document = new UserDocument();
        document.userId = userId;
        document.documentId = from.documentId;
        document.picture = from.picture;
        document.uniqueCode = uniqueCode;
        document.expiredDate = from.expiredDate;
        return document;
    }

    // ---- ids, time, passwords ----

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    String newTripNumber() {
        return String.valueOf(nextTripNumber++);
    }

    static String newToken() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    static String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    static String newReferralCode(Store store, String firstName) {
        String letters = firstName.replaceAll("[^A-Za-z]", "").toUpperCase();
        String prefix = letters.length() >= 3 ? letters.substring(0, 3) : (letters + "REF").substring(0, 3);
        String code;
        do {
            code = prefix + randomDigits(4);
        } while (store.userByReferralCode(code) != null);
        return code;
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    static String format(long millis) {
        return TIME_FORMAT.format(Instant.ofEpochMilli(millis));
    }

    private static String hash(String password, String salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return salt + ":" + Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- phone numbers ----

    /** "+1" for "+1", "1" or " +1 ". */
    static String normalizeCode(String code) {
        String digits = code == null ? "" : code.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "" : "+" + digits;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    // ---- look-ups ----

    public User userByPhone(String countryPhoneCode, String phone) {
        String code = normalizeCode(countryPhoneCode);
        String number = digits(phone);
        for (User user : users.values()) {
            if (!number.isEmpty() && normalizeCode(user.countryPhoneCode).equals(code) && digits(user.phone).equals(number)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose phone (with or without its country code) is {@code phone}. */
    public User userByPhone(String phone) {
        String number = digits(phone);
        for (User user : users.values()) {
            String own = digits(user.phone);
            if (!own.isEmpty() && (own.equals(number) || (digits(user.countryPhoneCode) + own).equals(number))) {
                return user;
            }
        }
        return null;
    }

    public User userByEmail(String email) {
        for (User user : users.values()) {
            if (email != null && !email.trim().isEmpty() && user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    User userByReferralCode(String code) {
        for (User user : users.values()) {
            if (user.referralCode != null && user.referralCode.equalsIgnoreCase(code.trim())) {
                return user;
            }
        }
        return null;
    }

    User userBySocialId(String socialId) {
        for (User user : users.values()) {
            if (!socialId.isEmpty() && socialId.equals(user.socialUniqueId)) {
                return user;
            }
        }
        return null;
    }

    public Trip trip(String tripId) {
        return trips.get(tripId);
    }

    /** The user's running trip (from create_trip until cancel, no driver or rating), or null. */
    public Trip currentTrip(String userId) {
        for (Trip trip : trips.values()) {
            if (trip.userId.equals(userId) && trip.isTripActive == 1) {
                return trip;
            }
        }
        return null;
    }

    Card defaultCard(String userId) {
        for (Card card : cards.values()) {
            if (card.userId.equals(userId) && card.isDefault == 1) {
                return card;
            }
        }
        return null;
    }

    List<Card> cardsOf(String userId) {
        List<Card> out = new ArrayList<>();
        for (Card card : cards.values()) {
            if (card.userId.equals(userId)) {
                out.add(card);
            }
        }
        return out;
    }

    Promo promoById(String id) {
        for (Promo promo : promos) {
            if (promo.id.equals(id)) {
                return promo;
            }
        }
        return null;
    }

    Promo promoByCode(String code) {
        for (Promo promo : promos) {
            if (promo.code.equalsIgnoreCase(code.trim())) {
                return promo;
            }
        }
        return null;
    }

    UserDocument userDocument(String userId, String documentId) {
        for (UserDocument document : userDocuments) {
            if (document.userId.equals(userId) && document.documentId.equals(documentId)) {
                return document;
            }
        }
        return null;
    }

    /** 1 when every mandatory document type has an upload of the user. */
    int documentsComplete(String userId) {
        for (DocumentType type : documentTypes) {
            UserDocument document = userDocument(userId, type.id);
            if (type.option == 1 && (document == null || document.picture.isEmpty())) {
                return 0;
            }
        }
        return 1;
    }

    double referralBalance(String userId) {
        double sum = 0;
        for (ReferralCredit credit : referralCredits) {
            if (credit.userId.equals(userId)) {
                sum += credit.amount;
            }
        }
        return sum;
    }

    /** Trips of the user whose card charge failed and is still owed. */
    List<Trip> unpaidTrips(String userId) {
        List<Trip> out = new ArrayList<>();
        for (Trip trip : trips.values()) {
            if (trip.userId.equals(userId) && trip.owed > 0) {
                out.add(trip);
            }
        }
        return out;
    }

    void addWalletEntry(User user, double amount, String description) {
        user.wallet = round(user.wallet + amount);
        WalletEntry entry = new WalletEntry();
        entry.id = newId("w");
        entry.userId = user.id;
        entry.amount = round(amount);
        entry.totalWalletAmount = user.wallet;
        entry.description = description;
        entry.date = now();
        walletHistory.add(entry);
    }

    // ---- outboxes, for tests ----

    /** The last OTP sent by SMS to {@code phone} (digits, with or without the country code), or null. */
    public String lastOtp(String phone) {
        String number = digits(phone);
        for (int i = sms.size() - 1; i >= 0; i--) {
            Sms message = sms.get(i);
            if (message.otp != null && digits(message.phone).endsWith(number)) {
                return message.otp;
            }
        }
        return null;
    }

    /** The pushes sent to the user, oldest first. */
    public List<Push> pushesOf(String userId) {
        List<Push> out = new ArrayList<>();
        for (Push push : pushes) {
            if (push.userId.equals(userId)) {
                out.add(push);
            }
        }
        return out;
    }

    static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
