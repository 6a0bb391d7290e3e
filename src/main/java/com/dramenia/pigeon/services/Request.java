/*
 * Wraps one HTTP call against the app's API and decodes its JSON reply, with OAuth tokens shared
 * by all instances. A caller subclasses it anonymously so the TypeToken captures T, picks the verb
 * and URL with GET, POST, PUT or DELETE, and then calls send. send fills a GET URL template from
 * the params or posts them as JSON, adds the stored token header, and on the first 403 refreshes
 * the tokens and sends again. The tokens are static: they are loaded from shared preferences when
 * the class initialises and written back whenever authenticate or refreshToken obtains new ones.
 */
package com.dramenia.pigeon.services;

import com.google.api.client.auth.oauth2.PasswordTokenRequest;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseInterceptor;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.gson.ModelTypeAdapterFactory;
import com.dramenia.pigeon.gson.UtcDateTypeAdapter;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.ServiceException;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.SharedPreferencesUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ResourceBundleELResolver;
import javax.el.StandardELContext;
import javax.el.StaticFieldELResolver;
import javax.el.ValueExpression;

/**
 * Must be created as an anonymous subclass, as in new Request<List<Post>>() {}, because getType()
 * reads T from that subclass and send decodes data with it.
 */
public abstract class Request<T> extends TypeToken<T> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client = new OkHttpClient();
    /**
     * Token state is static, so every instance reads and updates the same credentials.
     */
    private static String accessToken;
    private static String refreshToken;
    private static String tokenType;
    private static Date expired;
    private String method;
    private String url;
    private Object params;
    /**
     * Encodes and decodes with the app's model adapters and UTC dates; the other parsing in this
     * class uses a plain Gson.
     */
    private Gson gson = new GsonBuilder().
            registerTypeAdapterFactory(new ModelTypeAdapterFactory()).
            registerTypeAdapter(Date.class, new UtcDateTypeAdapter()).
            create();
    /**
     * Set only when authenticate was called on this instance; send uses them to log in when no
     * access token is held.
     */
    private String username;
    private String password;
    /**
     * Set on the first 403 so that an instance refreshes at most once; a second 403 is then
     * handled like any other reply.
     */
    private boolean refreshed;

    static {
        LogDog.i();
        accessToken = SharedPreferencesUtils.getInstance().getString("ACCESS_TOKEN");
        refreshToken = SharedPreferencesUtils.getInstance().getString("REFRESH_TOKEN");
        tokenType = SharedPreferencesUtils.getInstance().getString("TOKEN_TYPE");
        // An EXPIRED of 0, which clearPersistedCredential writes, means no stored expiry.
        if (SharedPreferencesUtils.getInstance().getLong("EXPIRED") == 0) {
            expired = null;
        } else {
            expired = new Date(SharedPreferencesUtils.getInstance().getLong("EXPIRED"));
        }
    }

    /**
     * True only when all four values are present and non-empty; the expiry is not compared with
     * the current time.
     */
    public static boolean hasAuthenticated() {
        return (accessToken != null && !accessToken.equals("")) &&
                (refreshToken != null && !refreshToken.equals("")) &&
                (tokenType != null && !tokenType.equals("")) &&
                (expired != null && expired.getTime() != 0);
    }

    /**
     * expired must be set before this runs, since its time is read directly; both token methods
     * set it first.
     */
    private static void persistCredential() {
        SharedPreferencesUtils.getInstance().
                putString("ACCESS_TOKEN", accessToken).
                putString("REFRESH_TOKEN", refreshToken).
                putString("TOKEN_TYPE",tokenType).
                putLong("EXPIRED", expired.getTime());
    }

    /**
     * Blanks the stored values so that the next class load reads them as absent, and nulls the
     * fields at once; it returns false in every case.
     */
    public static boolean clearPersistedCredential() {
        SharedPreferencesUtils.getInstance().
                putString("ACCESS_TOKEN", "").
                putString("REFRESH_TOKEN", "").
                put("TOKEN_TYPE", "").
                putLong("EXPIRED", 0);
        accessToken = null;
        refreshToken = null;
        tokenType = null;
        expired = null;
        return false;
    }


    /**
     * These four methods only record the verb and URL and return this for chaining; nothing is
     * sent until send is called.
     */
    public Request<T> GET(String url) {
        this.method = "GET";
        this.url = url;
        return this;
    }

    public Request<T> POST(String url) {
        this.method = "POST";
        this.url = url;
        return this;
    }

    public Request<T> PUT(String url) {
        this.method = "PUT";
        this.url = url;
        return this;
    }

    public Request<T> DELETE(String url) {
        this.method = "DELETE";
        this.url = url;
        return this;
    }

    /**
     * For a GET the params fill the URL template; for other verbs they become the JSON body.
     */
    public Request<T> params(Object params) {
        this.params = params;
        return this;
    }

    /**
     * Performs an OAuth password grant against /oauth/token and stores the returned tokens; a
     * failed grant is thrown as the ApplicationException parsed from the error body.
     */
    public Request<T> authenticate(String username, String password) throws Exception {

        this.username = username;
        this.password = password;
        final TokenResponseInterceptor tokenResponseInterceptor = new TokenResponseInterceptor();
        try {
            TokenResponse tokenResponse = new PasswordTokenRequest(new ApacheHttpTransport(), new GsonFactory(), new GenericUrl(AppConfig.url+"/oauth/token"), username, password).setClientAuthentication(new BasicAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")).setRequestInitializer(request -> request.setResponseInterceptor(tokenResponseInterceptor)).execute();
            // The token type's first letter is upper-cased, so "bearer" becomes "Bearer", which
            // send then uses as the Authorization scheme.
            tokenType = tokenResponse.getTokenType().replaceFirst(tokenResponse.getTokenType().substring(0, 1), tokenResponse.getTokenType().substring(0, 1).toUpperCase());
            refreshToken = tokenResponse.getRefreshToken();
            accessToken = tokenResponse.getAccessToken();
            Date date = new Date();
            // Expiry is now plus the lifetime, so a lifetime of 3600 seconds adds 3,600,000 ms.
            expired = new Date(date.getTime() + tokenResponse.getExpiresInSeconds() * 1000);
            persistCredential();
        } catch (IOException e) {
            LogDog.i(tokenResponseInterceptor.getResponseBody());
            throw new Gson().fromJson(tokenResponseInterceptor.getResponseBody(), ApplicationException.class);
        }
        return this;
    }


    /**
     * Same flow as authenticate but with the stored refresh token; it returns this so send can
     * send again right after.
     */
    private Request<T> refreshToken() throws ApplicationException {
        final TokenResponseInterceptor tokenResponseInterceptor = new TokenResponseInterceptor();
        try {
            TokenResponse tokenResponse = new RefreshTokenRequest(new ApacheHttpTransport(), new GsonFactory(), new GenericUrl(AppConfig.url+"/oauth/token"), refreshToken).setClientAuthentication(new BasicAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")).setRequestInitializer(request -> request.setResponseInterceptor(tokenResponseInterceptor)).execute();
            tokenType = tokenResponse.getTokenType().replaceFirst(tokenResponse.getTokenType().substring(0, 1), tokenResponse.getTokenType().substring(0, 1).toUpperCase());
            refreshToken = tokenResponse.getRefreshToken();
            accessToken = tokenResponse.getAccessToken();
            Date date = new Date();
            expired = new Date(date.getTime() + tokenResponse.getExpiresInSeconds() * 1000);
            persistCredential();
        } catch (IOException e) {
            LogDog.i(tokenResponseInterceptor.getResponseBody());
            throw new Gson().fromJson(tokenResponseInterceptor.getResponseBody(), ApplicationException.class);
        }
        return this;
    }

    public Result<T> send(Object o) throws Exception {
        LogDog.i(gson.toJson(o));
        return this.params(o).send();
    }

    public Result<T> send() throws Exception {
        try {
            // 处理URL: only the app's own templates (sent with their values) are evaluated; a page
            // link from the server is sent without values and used as it is
            RequestBody reqBody = null;
            String url = this.url;
            if (method == "GET" && params != null) {
                ExpressionFactory factory = ExpressionFactory.newInstance();
                // An EL context whose top-level names resolve against params: with params
                // {offset=0, limit=10}, "/posts?offset=${offset}&limit=${limit}" evaluates to
                // "/posts?offset=0&limit=10".
                final ELContext elContext = new StandardELContext(factory) {
                    private CompositeELResolver customResolvers;
                    private ELResolver elResolver;
                    private Object root = params;

                    @Override
                    public ELResolver getELResolver() {
                        // The resolver chain is built on first use and reused for the rest of the
                        // evaluation.
                        if (elResolver == null) {
                            CompositeELResolver compositeELResolver = new CompositeELResolver() {
                                @Override
                                public Object getValue(ELContext context, Object base, Object property) {
                                    // A null base marks a top-level identifier such as offset,
                                    // which is looked up as a property of params instead of as a
                                    // context variable.
                                    return base == null ? super.getValue(context, root, property) : super.getValue(context, base, property);
                                }

                                @Override
                                public Object invoke(ELContext context, Object base, Object method, Class<?>[] paramTypes, Object[] params) {
                                    return base == null ? super.invoke(context, root, method, paramTypes, params) : super.invoke(context, base, method, paramTypes, params);
                                }

                                @Override
                                public Class<?> getType(ELContext context, Object base, Object property) {
                                    return base == null ? super.getType(context, root, property) : super.getType(context, base, property);
                                }

                                @Override
                                public void setValue(ELContext context, Object base, Object property, Object val) {
                                    if (base == null)
                                        super.setValue(context, root, property, val);
                                    else
                                        super.setValue(context, base, property, val);
                                }

                                @Override
                                public boolean isReadOnly(ELContext context, Object base, Object property) {
                                    return base == null ? super.isReadOnly(context, root, property) : super.isReadOnly(context, base, property);
                                }

                                @Override
                                public Class<?> getCommonPropertyType(ELContext context, Object base) {
                                    return base == null ? super.getCommonPropertyType(context, root) : super.getCommonPropertyType(context, base);
                                }
                            };
                            this.customResolvers = new CompositeELResolver();
                            // Resolvers are tried in this order and the first one that resolves a
                            // property wins, so a Map params is read by its keys before bean
                            // getters are tried.
                            compositeELResolver.add(this.customResolvers);
                            compositeELResolver.add(new StaticFieldELResolver());
                            compositeELResolver.add(new MapELResolver());
                            compositeELResolver.add(new ResourceBundleELResolver());
                            compositeELResolver.add(new ListELResolver());
                            compositeELResolver.add(new ArrayELResolver());
                            compositeELResolver.add(new BeanELResolver());
                            this.elResolver = compositeELResolver;
                        }
                        return this.elResolver;
                    }
                };
                // Each ${...} result is coerced into the String that replaces it, and under EL
                // rules a null value becomes an empty string.
                ValueExpression valueExpression = factory.createValueExpression(elContext, this.url, String.class);
                // kept apart from the template, so a resend after a 403 fills the template again
                // and doesn't evaluate the values that filled it
                url = (String) valueExpression.getValue(elContext);
            } else if (params != null) {
                // Other verbs send params as a JSON body written by the app's Gson; without params
                // the body stays null.
                reqBody = RequestBody.create(JSON, gson.toJson(params));
            }
            com.squareup.okhttp.Request.Builder httpRequestBuilder = new com.squareup.okhttp.Request.Builder()
                    .url(url)
                    .method(method, reqBody);

            // The header uses the shared static token. When none is held and this instance has
            // credentials, authenticate runs to obtain tokens, and later sends use them in their
            // header.
            if (accessToken!=null) {
                httpRequestBuilder.header("Authorization", tokenType+" "+accessToken);
            } else {
                if (username!=null && password!=null) {
                    authenticate(username, password);
                }
            }
            com.squareup.okhttp.Request httpRequest = httpRequestBuilder.build();
            Response response = client.newCall(httpRequest).execute();
            // The body is read once into a string, which then serves for both logging and parsing.
            String responseText = response.body().string();
            LogDog.i(method+" "+url+"\n"+responseText);
            @SuppressWarnings("RedundantTypeArguments")
            JsonObject body = new Gson().<JsonObject>fromJson(responseText, JsonObject.class);
            LogDog.i(new GsonBuilder().setPrettyPrinting().create().toJson(body));
            LogDog.i(response.code());
            // On the first 403 the tokens are refreshed and this same instance sends again, and
            // the result of that second send is returned.
            if (response.code() == 403 && !refreshed) {
                refreshed = true;
                return refreshToken().send();
            }
            // A 500 is thrown with the raw reply text, before the body is checked for an error
            // field.
            if (response.code() == 500) {
                throw new ServiceException(responseText);
            }
            Result<T> result;
            // With no body, meta and data are both null.
            if (body == null) {
                result = new Result<>(null, null);
            } else {
                // Any reply with a top-level error field becomes an ApplicationException, whatever
                // its status code.
                if (body.has("error")) {
                    throw gson.fromJson(body, ApplicationException.class);
                }
                // the remaining top-level fields become the meta map
                JsonElement dataElement = body.remove("data");
                // A plain Gson parses the rest into a map, so JSON numbers come back as Double,
                // and data is then decoded into T with the model adapters. For
                // {"data":[...],"next":"/posts?offset=10&limit=10"} the meta holds only next.
                Map<String, Object> meta = new Gson().fromJson(body, new TypeToken<Map<String, Object>>(){}.getType());
                T data = gson.fromJson(dataElement, getType());
                result = new Result<>(meta, data);
            }
            return result;
        } catch (Exception e) {
            if (e instanceof ApplicationException)
                throw e;
            throw e;
        }
    }

    /**
     * Keeps the body of a non-2xx token reply so that authenticate and refreshToken can build
     * their exception from it; on success it stays null.
     */
    private class TokenResponseInterceptor implements HttpResponseInterceptor {

        private String responseBody;

        public String getResponseBody() {
            return this.responseBody;
        }

        @Override
        public void interceptResponse(HttpResponse response) throws IOException {
            if (!response.isSuccessStatusCode()) {
                this.responseBody = response.parseAsString();
            }
        }
    }


    /**
     * Pairs the decoded data with the remaining top-level fields; only Request can create one,
     * through the private constructor.
     */
    public static class Result<T> {

        private Map<String, Object> meta;
        private T data;

        private Result(Map<String, Object> meta, T data) {
            this.meta = meta;
            this.data = data;
        }

        public Map<String, Object> getMeta() {
            return meta;
        }

        public T getData() {
            return data;
        }
    }
}
