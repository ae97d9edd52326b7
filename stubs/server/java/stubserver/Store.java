/*
 * Stand-in backend state and endpoints: users, countries, cities, posts, comments, types, images, ratings
 * and favourites held in memory, loaded from stubs/server/seed.json (or -Dstubserver.seed). Each reply is
 * computed from the request and this state, in the envelope the app reads:
 * {"responseCode":"200","responseMsg":{"status":"success","statusReason":...,"result":...}}.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {

    /** Base of media files (an image's file, a post's file, a comment's media_url). */
    static final String FILES = "http://travel-media.example/travel/public/";
    /** Base of avatars, country, city and type pictures. */
    static final String PICTURES = "http://images.example/travel/public/";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] TABLES = {"users", "countries", "cities", "types", "images", "ratings",
            "favourites", "image_comments", "posts", "comments", "votes"};
    private static final Set<String> WITH_CREDS = new HashSet<>(Arrays.asList("get_all_post", "add_post",
            "get_post", "add_post_comment", "add_solved", "get_type", "comment_rate", "delete_post_comment",
            "update_user", "change_password", "get_user", "get_users", "city_explore", "get_my_image",
            "get_my_fav_image", "get_image", "add_img_rate", "add_image_fav", "add_image_comment", "offline_api",
            "add_image"));

    static final class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> seedMedia = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    synchronized void reset() {
        JsonObject seed = new JsonParser().parse(seedText()).getAsJsonObject();
        tables.clear();
        lastIds.clear();
        tokens.clear();
        resetCodes.clear();
        uploads.clear();
        seedMedia.clear();
        for (String table : TABLES) {
            List<JsonObject> rows = new ArrayList<>();
            if (seed.has(table))
                for (JsonElement row : seed.getAsJsonArray(table))
                    rows.add(row.getAsJsonObject());
            tables.put(table, rows);
        }
        collectMedia(seed);
    }

    private static String seedText() {
        try {
            Path file = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
            if (Files.exists(file))
                return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
                if (in == null)
                    throw new IllegalStateException("seed.json not found: set -Dstubserver.seed");
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every seed string that names a media path ("media/...") is served as a generated picture. */
    private void collectMedia(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                collectMedia(entry.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray())
                collectMedia(item);
        } else if (e.isJsonPrimitive()) {
            for (String part : e.getAsString().split(","))
                if (part.startsWith("media/"))
                    seedMedia.add(part);
        }
    }

    synchronized boolean isSeedMedia(String name) {
        return seedMedia.contains(name);
    }

    synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    synchronized String resetCode(String email) {
        return email == null ? null : resetCodes.get(email.toLowerCase(Locale.US));
    }

    synchronized String login(String email, String password) {
        JsonObject user = userByEmail(email);
        if (user == null || password == null || !password.equals(s(user, "password")))
            return null;
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, s(user, "user_id"));
        return token;
    }

    /** The JSON reply of one endpoint, or null when there is no such endpoint. */
    synchronized String call(String endpoint, Map<String, String> p, Map<String, Upload> files) {
        JsonObject reply;
        switch (endpoint) {
            case "login":
                reply = login(p);
                break;
            case "get_country":
                reply = ok("Countries list", countries());
                break;
            case "home_api":
                reply = ok("Cities list", cities());
                break;
            case "reset_password":
                reply = resetPassword(p);
                break;
            case "reset_password_verification":
                reply = verifyReset(p);
                break;
            default:
                if (!WITH_CREDS.contains(endpoint))
                    return null;
                String me = p.get("user_id");
                if (me == null || !me.equals(tokens.get(p.get("token"))))
                    reply = fail("401", "Token verification failed");
                else
                    reply = withCreds(endpoint, find("users", "user_id", me), p, files);
        }
        return json(reply);
    }

    private JsonObject withCreds(String endpoint, JsonObject me, Map<String, String> p, Map<String, Upload> files) {
        switch (endpoint) {
            case "get_all_post": return allPosts(p);
            case "add_post": return addPost(me, p, files);
            case "get_post": return getPost(me, p);
            case "add_post_comment": return addPostComment(me, p, files);
            case "add_solved": return addSolved(me, p);
            case "get_type": return ok("Types list", types());
            case "comment_rate": return rateComment(me, p);
            case "delete_post_comment": return deleteComment(me, p);
            case "update_user": return updateUser(me, p, files);
            case "change_password": return changePassword(me, p);
            case "get_user": return ok("User", one(userJson(me, p.get("token"))));
            case "get_users": return getUsers(p);
            case "city_explore": return cityExplore(p);
            case "get_my_image": return myImages(me);
            case "get_my_fav_image": return myFavourites(me);
            case "get_image": return getImage(me, p);
            case "add_img_rate": return rateImage(me, p);
            case "add_image_fav": return toggleFavourite(me, p);
            case "add_image_comment": return commentImage(me, p);
            case "offline_api": return offline(me, p);
            default: return addImage(me, p, files);
        }
    }

    // ---------------------------------------------------------------- users

    private JsonObject login(Map<String, String> p) {
        String token = login(p.get("email"), p.get("password"));
        if (token == null)
            return fail("400", "Wrong email or password");
        JsonObject user = userByEmail(p.get("email"));
        JsonObject r = new JsonObject();
        r.addProperty("user_id", s(user, "user_id"));
        r.addProperty("token", token);
        r.addProperty("name", s(user, "name"));
        r.addProperty("username", s(user, "username"));
        r.addProperty("email", s(user, "email"));
        r.addProperty("image", PICTURES + s(user, "image"));
        return ok("Logged in", r);
    }

    private JsonObject userJson(JsonObject user, String token) {
        String id = s(user, "user_id");
        JsonObject r = new JsonObject();
        r.addProperty("user_id", id);
        if (token != null)
            r.addProperty("token", token);
        for (String key : new String[]{"name", "username", "email", "description", "role", "verified", "visited_country"})
            r.addProperty(key, s(user, key));
        r.addProperty("image", PICTURES + s(user, "image"));
        r.addProperty("total_favourite", rows("favourites", "user_id", id).size());
        r.addProperty("total_post", rows("images", "user_id", id).size());
        return r;
    }

    private JsonObject getUsers(Map<String, String> p) {
        JsonObject user = find("users", "user_id", p.get("users_id"));
        return user == null ? fail("400", "User not found") : ok("User", one(userJson(user, null)));
    }

    private JsonObject updateUser(JsonObject me, Map<String, String> p, Map<String, Upload> files) {
        String email = p.get("email");
        if (email != null && !email.isEmpty()) {
            JsonObject owner = userByEmail(email);
            if (owner != null && owner != me)
                return fail("400", "This email is already used");
            me.addProperty("email", email);
        }
        for (String key : new String[]{"name", "username"})
            if (p.get(key) != null && !p.get(key).isEmpty())
                me.addProperty(key, p.get(key));
        if (p.get("description") != null)
            me.addProperty("description", p.get("description"));
        // left out when the app holds no list: the countries stay as they were
        if (p.get("visited_country") != null)
            me.addProperty("visited_country", p.get("visited_country").toUpperCase(Locale.US).replace(" ", ""));
        if (files.get("image") != null)
            me.addProperty("image", keep(files.get("image"), "avatar_" + s(me, "user_id") + "_" + nextId("avatars", "")));
        JsonObject r = userJson(me, null);
        if (r.get("description").isJsonNull())
            r.addProperty("description", "");
        return ok("Profile updated", r);
    }

    private JsonObject changePassword(JsonObject me, Map<String, String> p) {
        if (!s(me, "password").equals(p.get("old_password")))
            return fail("400", "Old password is incorrect");
        if (p.get("new_password") == null || p.get("new_password").isEmpty())
            return fail("400", "New password is required");
        me.addProperty("password", p.get("new_password"));
        JsonObject r = new JsonObject();
        r.addProperty("user_id", s(me, "user_id"));
        return ok("Password changed", r);
    }

    private JsonObject resetPassword(Map<String, String> p) {
        JsonObject user = userByEmail(p.get("email"));
        if (user == null)
            return fail("400", "No account with this email");
        // No email is sent: the code stays in resetCodes, where resetCode(email) can read it, even
        // though the reply says it was sent.
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        resetCodes.put(s(user, "email").toLowerCase(Locale.US), code);
        JsonObject r = new JsonObject();
        r.addProperty("email", s(user, "email"));
        return ok("A reset code was sent to your email", r);
    }

    private JsonObject verifyReset(Map<String, String> p) {
        JsonObject user = userByEmail(p.get("email"));
        String code = user == null ? null : resetCodes.get(s(user, "email").toLowerCase(Locale.US));
        if (code == null || !code.equals(p.get("code")))
            return fail("400", "Wrong code");
        if (p.get("password") == null || p.get("password").isEmpty())
            return fail("400", "Password is required");
        user.addProperty("password", p.get("password"));
        resetCodes.remove(s(user, "email").toLowerCase(Locale.US));
        JsonObject r = new JsonObject();
        r.addProperty("email", s(user, "email"));
        return ok("Password changed", r);
    }

    // ---------------------------------------------------------------- countries, cities, types

    private JsonArray countries() {
        JsonArray a = new JsonArray();
        for (JsonObject c : tables.get("countries")) {
            JsonObject r = new JsonObject();
            r.addProperty("id", c.get("id").getAsInt());
            r.addProperty("country_name", s(c, "country_name"));
            r.addProperty("country_image", PICTURES + s(c, "country_image"));
            r.addProperty("time_stamp", s(c, "time_stamp"));
            r.addProperty("isoCode", s(c, "isoCode"));
            r.addProperty("delete_status", s(c, "delete_status"));
            a.add(r);
        }
        return a;
    }

    private JsonArray cities() {
        JsonArray a = new JsonArray();
        for (JsonObject c : tables.get("cities")) {
            JsonObject r = new JsonObject();
            r.addProperty("id", s(c, "id"));
            r.addProperty("city_name", s(c, "city_name"));
            r.addProperty("city_image", PICTURES + s(c, "city_image"));
            r.addProperty("total_no_image", String.valueOf(rows("images", "city_id", s(c, "id")).size()));
            r.addProperty("gps", s(c, "gps"));
            r.addProperty("country_id", s(c, "country_id"));
            a.add(r);
        }
        return a;
    }

    private JsonArray types() {
        JsonArray a = new JsonArray();
        for (JsonObject t : tables.get("types")) {
            JsonObject r = new JsonObject();
            r.addProperty("type_id", t.get("type_id").getAsInt());
            r.addProperty("type_name", s(t, "type_name"));
            r.addProperty("image", PICTURES + s(t, "image"));
            a.add(r);
        }
        return a;
    }

    // ---------------------------------------------------------------- posts and their comments

    private JsonObject allPosts(Map<String, String> p) {
        String country = p.get("country_id");
        List<JsonObject> posts = country == null ? new ArrayList<>(tables.get("posts")) : rows("posts", "country_id", country);
        posts.sort(newestFirst("post_id"));
        JsonArray page = new JsonArray();
        int start = Math.max(0, number(p.get("start")));
        for (int i = start; i < Math.min(start + 10, posts.size()); i++)
            page.add(postJson(posts.get(i)));
        JsonObject r = new JsonObject();
        r.add("post_list", page);
        r.addProperty("total_post", posts.size());
        return ok("Posts list", r);
    }

    private JsonObject postJson(JsonObject post) {
        JsonObject r = new JsonObject();
        r.addProperty("id", post.get("country_id").getAsInt());
        r.addProperty("post_id", s(post, "post_id"));
        r.addProperty("country_id", s(post, "country_id"));
        r.addProperty("user_id", s(post, "user_id"));
        r.addProperty("title", s(post, "title"));
        r.addProperty("description", s(post, "description"));
        r.addProperty("type_id", post.get("type_id").getAsInt());
        r.addProperty("gps", s(post, "gps"));
        r.addProperty("file", media(s(post, "file")));
        r.addProperty("solved", s(post, "solved"));
        r.addProperty("time_stamp", s(post, "time_stamp"));
        r.addProperty("total_comment", rows("comments", "post_id", s(post, "post_id")).size());
        author(r, s(post, "user_id"));
        return r;
    }

    /** The author's name, username, avatar (absolute) and verified flag. */
    private void author(JsonObject r, String userId) {
        JsonObject u = find("users", "user_id", userId);
        r.addProperty("name", u == null ? "" : s(u, "name"));
        r.addProperty("username", u == null ? "" : s(u, "username"));
        r.addProperty("user_image", u == null ? "" : PICTURES + s(u, "image"));
        r.addProperty("user_verified", u == null ? "false" : s(u, "verified"));
    }

    private JsonObject addPost(JsonObject me, Map<String, String> p, Map<String, Upload> files) {
        if (find("countries", "id", p.get("country_id")) == null)
            return fail("400", "Unknown country");
        if (blank(p.get("title")) || blank(p.get("description")))
            return fail("400", "Title and description are required");
        String id = String.valueOf(nextId("posts", "post_id"));
        JsonObject post = new JsonObject();
        post.addProperty("post_id", id);
        post.addProperty("country_id", number(p.get("country_id")));
        post.addProperty("user_id", s(me, "user_id"));
        post.addProperty("type_id", number(p.get("type_id")));
        post.addProperty("title", p.get("title"));
        post.addProperty("description", p.get("description"));
        post.addProperty("gps", p.getOrDefault("gps", ""));
        post.addProperty("file", files.get("file0") == null ? "" : keep(files.get("file0"), "post_" + id));
        post.addProperty("solved", "false");
        post.addProperty("time_stamp", now());
        tables.get("posts").add(post);
        JsonObject r = new JsonObject();
        r.addProperty("post_id", id);
        return ok("Post added", r);
    }

    private JsonObject getPost(JsonObject me, Map<String, String> p) {
        JsonObject post = find("posts", "post_id", p.get("post_id"));
        if (post == null)
            return fail("400", "Post not found");
        JsonObject r = postJson(post);
        List<JsonObject> comments = rows("comments", "post_id", s(post, "post_id"));
        comments.sort(newestFirst("comment_id").reversed());
        JsonArray a = new JsonArray();
        for (JsonObject c : comments)
            a.add(commentJson(c, me));
        r.add("comment", a);
        return ok("Post", one(r));
    }

    private JsonObject commentJson(JsonObject c, JsonObject me) {
        String id = s(c, "comment_id");
        JsonObject r = new JsonObject();
        r.addProperty("comment_id", id);
        r.addProperty("post_id", s(c, "post_id"));
        r.addProperty("user_id", s(c, "user_id"));
        r.addProperty("comment", s(c, "comment"));
        r.addProperty("media_type", s(c, "media_type"));
        r.addProperty("media_url", media(s(c, "media_url")));
        r.addProperty("media_gps", s(c, "media_gps"));
        r.addProperty("time_stamp", s(c, "time_stamp"));
        int count = 0;
        boolean voted = false;
        for (JsonObject v : rows("votes", "comment_id", id)) {
            count += "1".equals(s(v, "rating")) ? 1 : -1;
            voted |= s(me, "user_id").equals(s(v, "user_id"));
        }
        r.addProperty("rating", String.valueOf(count));
        r.addProperty("rating_status", String.valueOf(voted));
        author(r, s(c, "user_id"));
        return r;
    }

    private JsonObject addPostComment(JsonObject me, Map<String, String> p, Map<String, Upload> files) {
        if (find("posts", "post_id", p.get("post_id")) == null)
            return fail("400", "Post not found");
        String gps = p.get("media_gps");
        Upload file = files.get("media_url");
        if (blank(p.get("comment")) && file == null && blank(gps))
            return fail("400", "The comment is empty");
        String id = String.valueOf(nextId("comments", "comment_id"));
        JsonObject c = new JsonObject();
        c.addProperty("comment_id", id);
        c.addProperty("post_id", p.get("post_id"));
        c.addProperty("user_id", s(me, "user_id"));
        c.addProperty("comment", p.getOrDefault("comment", ""));
        c.addProperty("media_type", !blank(gps) ? "gps" : file != null ? "img" : "");
        c.addProperty("media_url", file == null ? "" : keep(file, "comment_" + id));
        c.addProperty("media_gps", blank(gps) ? "" : gps);
        c.addProperty("time_stamp", now());
        tables.get("comments").add(c);
        JsonObject r = new JsonObject();
        r.addProperty("comment_id", id);
        return ok("Comment added", r);
    }

    private JsonObject addSolved(JsonObject me, Map<String, String> p) {
        JsonObject post = find("posts", "post_id", p.get("post_id"));
        if (post == null)
            return fail("400", "Post not found");
        if (!s(me, "user_id").equals(s(post, "user_id")))
            return fail("400", "Only the owner can mark the post solved");
        if ("true".equals(s(post, "solved")))
            return fail("400", "Its already solved");
        post.addProperty("solved", "true");
        JsonObject r = new JsonObject();
        r.addProperty("post_id", s(post, "post_id"));
        return ok("Post solved", r);
    }

    private JsonObject rateComment(JsonObject me, Map<String, String> p) {
        JsonObject c = find("comments", "comment_id", p.get("comment_id"));
        String rating = p.get("rating");
        if (c == null)
            return fail("400", "Comment not found");
        if (!"1".equals(rating) && !"0".equals(rating))
            return fail("400", "Rating must be 1 or 0");
        for (JsonObject v : rows("votes", "comment_id", s(c, "comment_id")))
            if (s(me, "user_id").equals(s(v, "user_id")))
                return fail("400", "You already rated this comment");
        JsonObject vote = new JsonObject();
        vote.addProperty("comment_id", s(c, "comment_id"));
        vote.addProperty("user_id", s(me, "user_id"));
        vote.addProperty("rating", rating);
        tables.get("votes").add(vote);
        JsonObject r = new JsonObject();
        r.addProperty("user_id", s(me, "user_id"));
        r.addProperty("comment_id", s(c, "comment_id"));
        r.addProperty("rating", s(commentJson(c, me), "rating"));
        return ok("Comment rated", r);
    }

    private JsonObject deleteComment(JsonObject me, Map<String, String> p) {
        JsonObject c = find("comments", "comment_id", p.get("comment_id"));
        if (c == null)
            return fail("400", "Comment not found");
        if (!s(me, "user_id").equals(s(c, "user_id")))
            return fail("400", "Only the author can delete this comment");
        tables.get("comments").remove(c);
        tables.get("votes").removeAll(rows("votes", "comment_id", s(c, "comment_id")));
        JsonObject r = new JsonObject();
        r.addProperty("comment_id", s(c, "comment_id"));
        return ok("Comment deleted", r);
    }

    // ---------------------------------------------------------------- a city's images

    private JsonObject cityExplore(Map<String, String> p) {
        if (find("cities", "id", p.get("city_id")) == null)
            return fail("400", "City not found");
        List<JsonObject> images = rows("images", "city_id", p.get("city_id"));
        images.sort(newestFirst("image_id"));
        int start = Math.max(0, number(p.get("start")));
        return imageList(images.subList(Math.min(start, images.size()), Math.min(start + 10, images.size())));
    }

    private JsonObject myImages(JsonObject me) {
        List<JsonObject> images = rows("images", "user_id", s(me, "user_id"));
        images.sort(newestFirst("image_id"));
        return imageList(images);
    }

    /** The caller's favourite images, the last saved first. */
    private JsonObject myFavourites(JsonObject me) {
        List<JsonObject> favourites = rows("favourites", "user_id", s(me, "user_id"));
        List<JsonObject> images = new ArrayList<>();
        for (int i = favourites.size() - 1; i >= 0; i--)
            images.add(find("images", "image_id", s(favourites.get(i), "image_id")));
        return imageList(images);
    }

    /** {image_list:[...]} in the given order. */
    private JsonObject imageList(List<JsonObject> images) {
        JsonArray a = new JsonArray();
        for (JsonObject image : images)
            a.add(imageJson(image));
        JsonObject r = new JsonObject();
        r.add("image_list", a);
        return ok("Images list", r);
    }

    private JsonObject imageJson(JsonObject image) {
        String id = s(image, "image_id");
        JsonObject r = new JsonObject();
        r.addProperty("image_id", id);
        r.addProperty("city_id", s(image, "city_id"));
        r.addProperty("user_id", s(image, "user_id"));
        r.addProperty("type_id", s(image, "type_id"));
        r.addProperty("media_type", s(image, "media_type"));
        r.addProperty("description", s(image, "description"));
        r.addProperty("gps", s(image, "gps"));
        r.addProperty("time_stamp", s(image, "time_stamp"));
        r.addProperty("file", media(s(image, "file")));
        List<JsonObject> ratings = rows("ratings", "image_id", id);
        double sum = 0;
        for (JsonObject rating : ratings)
            sum += Double.parseDouble(s(rating, "rating"));
        r.addProperty("rating", ratings.isEmpty() ? "0" : String.format(Locale.US, "%.1f", sum / ratings.size()));
        JsonObject u = find("users", "user_id", s(image, "user_id"));
        // relative: the app puts its own base in front of an image's user_image
        r.addProperty("user_image", u == null ? "" : s(u, "image"));
        r.addProperty("user_verified", u == null ? "false" : s(u, "verified"));
        return r;
    }

    /** One image as the rating screen and the offline copy read it: the caller's rating, favourite, comments. */
    private JsonObject imageDetail(JsonObject image, JsonObject me) {
        String id = s(image, "image_id");
        JsonObject r = imageJson(image);
        String mine = null;
        for (JsonObject rating : rows("ratings", "image_id", id))
            if (s(me, "user_id").equals(s(rating, "user_id")))
                mine = s(rating, "rating");
        r.addProperty("myrating", mine);
        r.addProperty("rating_status", String.valueOf(mine != null));
        r.addProperty("my_rating_status", String.valueOf(mine != null));
        r.addProperty("favourite_status", favourite(me, id) == null ? null : "true");
        JsonArray comments = new JsonArray();
        for (JsonObject c : rows("image_comments", "image_id", id)) {
            JsonObject item = new JsonObject();
            item.addProperty("img_comment_id", s(c, "img_comment_id"));
            item.addProperty("image_id", id);
            item.addProperty("user_id", s(c, "user_id"));
            item.addProperty("comment", s(c, "comment"));
            item.addProperty("time_stamp", s(c, "time_stamp"));
            author(item, s(c, "user_id"));
            comments.add(item);
        }
        r.add("image_comment", comments);
        return r;
    }

    private JsonObject getImage(JsonObject me, Map<String, String> p) {
        JsonObject image = find("images", "image_id", p.get("image_id"));
        return image == null ? fail("400", "Image not found") : ok("Image", one(imageDetail(image, me)));
    }

    private JsonObject offline(JsonObject me, Map<String, String> p) {
        if (find("cities", "id", p.get("city_id")) == null)
            return fail("400", "City not found");
        List<JsonObject> images = rows("images", "city_id", p.get("city_id"));
        images.sort(newestFirst("image_id"));
        JsonArray list = new JsonArray();
        for (JsonObject image : images) {
            JsonObject entry = new JsonObject();
            entry.add("image_details", one(imageDetail(image, me)));
            list.add(entry);
        }
        JsonObject r = new JsonObject();
        r.add("image_list", list);
        return ok("City for offline use", r);
    }

    private JsonObject rateImage(JsonObject me, Map<String, String> p) {
        JsonObject image = find("images", "image_id", p.get("image_id"));
        if (image == null)
            return fail("400", "Image not found");
        double value;
        try {
            value = Double.parseDouble(p.get("rating"));
        } catch (RuntimeException e) {
            value = -1;
        }
        if (value <= 0 || value > 5)
            return fail("400", "The rating must be above 0 and at most 5");
        for (JsonObject rating : rows("ratings", "image_id", s(image, "image_id")))
            if (s(me, "user_id").equals(s(rating, "user_id")))
                return fail("400", "You already rated this image");
        String id = String.valueOf(nextId("ratings", "img_rating_id"));
        JsonObject rating = new JsonObject();
        rating.addProperty("img_rating_id", id);
        rating.addProperty("image_id", s(image, "image_id"));
        rating.addProperty("user_id", s(me, "user_id"));
        rating.addProperty("rating", String.format(Locale.US, "%.1f", value));
        tables.get("ratings").add(rating);
        JsonObject r = new JsonObject();
        r.addProperty("img_rating_id", id);
        r.addProperty("rating", s(imageJson(image), "rating"));
        return ok("Image rated", r);
    }

    private JsonObject toggleFavourite(JsonObject me, Map<String, String> p) {
        JsonObject image = find("images", "image_id", p.get("image_id"));
        if (image == null)
            return fail("400", "Image not found");
        JsonObject favourite = favourite(me, s(image, "image_id"));
        JsonObject r = new JsonObject();
        r.addProperty("image_id", s(image, "image_id"));
        if (favourite != null) {
            tables.get("favourites").remove(favourite);
            r.addProperty("favourite_status", (String) null);
            return ok("Image saved as unfavourite", r);
        }
        favourite = new JsonObject();
        favourite.addProperty("image_id", s(image, "image_id"));
        favourite.addProperty("user_id", s(me, "user_id"));
        tables.get("favourites").add(favourite);
        r.addProperty("favourite_status", "true");
        return ok("Image saved as favourite", r);
    }

    private JsonObject favourite(JsonObject me, String imageId) {
        for (JsonObject f : rows("favourites", "image_id", imageId))
            if (s(me, "user_id").equals(s(f, "user_id")))
                return f;
        return null;
    }

    private JsonObject commentImage(JsonObject me, Map<String, String> p) {
        if (find("images", "image_id", p.get("image_id")) == null)
            return fail("400", "Image not found");
        if (blank(p.get("comment")))
            return fail("400", "The comment is empty");
        String id = String.valueOf(nextId("image_comments", "img_comment_id"));
        JsonObject c = new JsonObject();
        c.addProperty("img_comment_id", id);
        c.addProperty("image_id", p.get("image_id"));
        c.addProperty("user_id", s(me, "user_id"));
        c.addProperty("comment", p.get("comment"));
        c.addProperty("time_stamp", now());
        tables.get("image_comments").add(c);
        JsonObject r = new JsonObject();
        r.addProperty("img_comment_id", id);
        return ok("Comment added", r);
    }

    /** A traveller's photos (file0, file1, ...) or video for a city; the new image shows first there. */
    private JsonObject addImage(JsonObject me, Map<String, String> p, Map<String, Upload> files) {
        if (find("cities", "id", p.get("city_id")) == null)
            return fail("400", "City not found");
        TreeMap<Integer, Upload> parts = new TreeMap<>();
        for (Map.Entry<String, Upload> e : files.entrySet())
            if (e.getKey().startsWith("file"))
                parts.put(number(e.getKey().substring(4)), e.getValue());
        if (parts.isEmpty())
            return fail("400", "No file was uploaded");
        String id = String.valueOf(nextId("images", "image_id"));
        StringBuilder names = new StringBuilder();
        for (Map.Entry<Integer, Upload> e : parts.entrySet())
            names.append(names.length() == 0 ? "" : ",").append(keep(e.getValue(), "city" + p.get("city_id") + "_image" + id + "_" + e.getKey()));
        JsonObject image = new JsonObject();
        image.addProperty("image_id", id);
        image.addProperty("city_id", p.get("city_id"));
        image.addProperty("user_id", s(me, "user_id"));
        image.addProperty("type_id", p.getOrDefault("type_id", ""));
        image.addProperty("media_type", p.getOrDefault("media_type", "1"));
        image.addProperty("description", p.getOrDefault("comment", ""));
        image.addProperty("gps", p.getOrDefault("gps", ""));
        image.addProperty("file", names.toString());
        image.addProperty("time_stamp", now());
        tables.get("images").add(image);
        JsonObject r = new JsonObject();
        r.addProperty("image_id", id);
        return ok("Image added", r);
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject ok(String reason, JsonElement result) {
        return envelope("200", "success", reason, result);
    }

    static JsonObject fail(String code, String reason) {
        return envelope(code, "failure", reason, JsonNull.INSTANCE);
    }

    private static JsonObject envelope(String code, String status, String reason, JsonElement result) {
        JsonObject msg = new JsonObject();
        msg.addProperty("status", status);
        msg.addProperty("statusReason", reason);
        msg.add("result", result);
        JsonObject root = new JsonObject();
        root.addProperty("responseCode", code);
        root.add("responseMsg", msg);
        return root;
    }

    static String json(JsonElement e) {
        return GSON.toJson(e);
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** By time_stamp, then by id, newest first. */
    private static Comparator<JsonObject> newestFirst(String idKey) {
        return (a, b) -> {
            int byTime = String.valueOf(s(b, "time_stamp")).compareTo(String.valueOf(s(a, "time_stamp")));
            return byTime != 0 ? byTime : Integer.compare(number(s(b, idKey)), number(s(a, idKey)));
        };
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Comma-joined media paths as absolute URLs; "" stays "". */
    private static String media(String paths) {
        if (paths == null || paths.isEmpty())
            return "";
        StringBuilder b = new StringBuilder();
        for (String path : paths.split(","))
            b.append(b.length() == 0 ? "" : ",").append(FILES).append(path);
        return b.toString();
    }

    /** Stores an upload as media/<stem>.<its extension> and returns that path. */
    private String keep(Upload upload, String stem) {
        String name = upload.filename == null ? "" : upload.filename.toLowerCase(Locale.US);
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "jpg";
        String path = "media/" + stem + "." + ext.replaceAll("[^a-z0-9]", "");
        uploads.put(path, upload.data);
        return path;
    }

    private int nextId(String table, String key) {
        Integer last = lastIds.get(table);
        if (last == null) {
            last = 0;
            for (JsonObject row : tables.getOrDefault(table, new ArrayList<>()))
                last = Math.max(last, number(s(row, key)));
        }
        lastIds.put(table, last + 1);
        return last + 1;
    }

    private List<JsonObject> rows(String table, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : tables.get(table))
            if (value != null && value.equals(s(row, key)))
                found.add(row);
        return found;
    }

    private JsonObject find(String table, String key, String value) {
        List<JsonObject> found = rows(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : tables.get("users"))
            if (email != null && email.trim().equalsIgnoreCase(s(u, "email")))
                return u;
        return null;
    }
}
