/*
 * Wraps a bound IMdaIdentityService binder for the SDK client. The request methods call the remote
 * interface through AidlSafeRoutine, map numeric ids back to MdaSdkResult or MdaState, and turn
 * failures into MdaSdkException, a null result or a fallback id. onServiceConnected must run first
 * because it stores the binder that every request dereferences; onServiceDisconnected drops it and
 * clears the connected flag. Event listeners are kept locally in two collections and share the
 * single remote callback mEventsCallback, which is registered when the first listener arrives and
 * again on reconnect. Events and connection changes reach listeners on the main thread through
 * MdaSdkCore, after which SecureStringsManager.freeUpSecureStrings runs.
 */
package com.zenvovo.imda.sdk.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenvovo.imda.sdk.aidl.IMdaEventCallback;
import com.zenvovo.imda.sdk.aidl.IMdaIdentityService;
import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.exceptions.MdaSdkInternalException;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.AidlSafeRoutine;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;
import com.zenvovo.imda.sdk.utils.secure.SecureStringsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Класс, реализующий логику взаимодейстивия с aidl сервисом IMdaIdentityService
 */
class MdaServiceConnection implements ServiceConnection {
    /**
     * Слушатель подключения к Сервис
     */
    private IMdaServiceConnectionListener mServiceConnectionListener;
    /**
     * Список слушателей MDA событий
     */
    private List<IMdaEventsListener> mMdaAllEventListeners = new ArrayList<>();
    /**
     * Список слушателей определенных MDA событий
     */
    private Map<MdaEvent, List<IMdaEventsListener>> mMdaSpecificEventListeners = new EnumMap<>(MdaEvent.class);
    /**
     * Интерфейс взаимодействия с aidl сервисом IMdaIdentityService
     */
    private IMdaIdentityService mBoundServiceInterface;
    /**
     * Флаг подключения к Сервису
     */
    private boolean mServiceConnected = false;

    /**
     * Проверяет, можно ли задать учетные данные пользователя.
     * При ошибке вызова возвращает {@link MdaSdkResult#exceptionOnSdkClientSide}.
     */
    public MdaSdkResult checkCanSetUserCredentials() {
        Long result = AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.checkCanSetUserCredentials();
            }
        }, MdaSdkResult.exceptionOnSdkClientSide.getId());

        // Converts the numeric id from the service, or the exceptionOnSdkClientSide id substituted
        // on failure, back to an MdaSdkResult, so this method reports errors as a value rather
        // than by throwing.
        return MdaSdkResult.fromId(result);
    }

    /**
     * Возвращает текущее состояние MDA SDK
     *
     * @return Значение {@link MdaState}
     * @throws MdaSdkException
     */
    public MdaState getMdaState() throws MdaSdkException {
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<MdaState>() {
            @Override
            public MdaState run() throws RemoteException {
                // MdaState.fromId maps the raw id to the enum; the handler passed second throws,
                // so a failed call reaches the caller as MdaSdkException instead of a default
                // state.
                return MdaState.fromId(mBoundServiceInterface.getMdaState());
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to get MDA state");
            }
        });
    }

    /**
     * Возвращает версию IMdaIdentityService aidl сервиса
     *
     * @return версия
     * @throws MdaSdkException
     */
    public long getServerVersion() throws MdaSdkException {
        // The boxed Long produced by the routine is unboxed to the long return type.
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.getServerApiVersion();
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to get MDA SDK version");
            }
        });
    }

    /**
     * Получает учетные данные MDA пользователя.
     *
     * @param fields Имена запрашиваемых полей учетных данных.
     * @return словарь учетных данных; при неудаче выбрасывается {@link MdaSdkException}.
     */
    public Map<String, SecureString> getUserCredentials(String... fields) throws MdaSdkException {
        // Starts empty and is handed to the service call, the only code here that can put entries
        // into it; the same map object is returned only after a success result.
        final Map<String, SecureString> userCredentialsMap = new HashMap<>();
        // The varargs array is copied into a growable ArrayList, not the fixed-size Arrays.asList
        // view, before being sent; calling with no fields sends an empty list.
        final List<String> fieldList = new ArrayList<>(Arrays.asList(fields));

        MdaSdkResult result = MdaSdkResult.fromId(
                AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
                    @Override
                    public Long run() throws RemoteException {
                        return mBoundServiceInterface.getUserCredentials(fieldList, userCredentialsMap);
                    }
                }, new AidlSafeRoutine.IMdaSdkRoutine() {
                    @Override
                    public void run() throws MdaSdkException {
                        throw new MdaSdkException("Failed to get user credentials.");
                    }
                }));

        // Two paths end in MdaSdkException: the remote call failing (handler above) and the
        // service answering with any result other than success, whose enum name goes into the
        // message.
        if (result != MdaSdkResult.success) {
            throw new MdaSdkException("Failed to get user app credentials. Result: " + result.name());
        }
        // Reached only on success, so the logged name is always success.
        MdaSdkLogger.i("Get user credentials result: " + result.name());

        return userCredentialsMap;
    }


    /**
     * Получает данные о текущем пользователе MDA.
     *
     * @return учетные данные {@link IMdaUserIdentity} в случае успеха, иначе null.
     */
    public IMdaUserIdentity getUserIdentity() {
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNullableRoutine<IMdaUserIdentity>() {
            @Override
            public IMdaUserIdentity run() throws RemoteException, MdaSdkInternalException {
                // The service returns an untyped map, which is checked entry by entry before
                // parsing; a bad entry throws MdaSdkInternalException inside this nullable
                // routine.
                Map<String, SecureString> userIdentityMap = checkedAidlUserIdentityMap(
                        mBoundServiceInterface.getUserIdentity());
                return parseUserIdentity(userIdentityMap);
            }
        });
    }

    /**
     * Флаг подключения к Сервису
     */
    public boolean isServiceConnected() {
        return mServiceConnected;
    }

    /**
     * Пишет сообщение в лог сервиса
     */
    public void log(MdaLogSeverity logSeverity, String message) {
        // logSeverity and message are captured by the anonymous routine, so they must stay
        // effectively final; no failure handler is passed here, unlike the state and credential
        // calls.
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                mBoundServiceInterface.log(logSeverity.getId(), message);
            }
        });

    }

    /**
     * Сохраняет интерфейс сервиса, восстанавливает подписку на события при наличии слушателей
     * и уведомляет слушателя подключения.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Every request method dereferences this field, so it is set before the core is notified
        // and before listeners are re-subscribed below.
        mBoundServiceInterface = IMdaIdentityService.Stub.asInterface(service);

        // The core is told about this connection before the flag turns true, so isServiceConnected
        // still reports false while onMdaServiceConnectionEstablished runs.
        MdaSdkCore.getInstance().onMdaServiceConnectionEstablished(this);
        mServiceConnected = true;

        // onServiceDisconnected does not clear the listener collections, so listeners kept from an
        // earlier connection are re-registered with the new binder here. A subscribe failure is
        // only logged, so the onConnected notification below still happens.
        if (hasMdaEventsListeners()) {
            try {
                subscribeForMdaEvents();
            } catch (MdaSdkException e) {
                MdaSdkLogger.x(e.getMessage(), e);
            }
        }
        // mServiceConnectionListener is dereferenced without a null check, so
        // setServiceConnectionListener must be called before the connection is established.
        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mServiceConnectionListener.onConnected();
            }
        });
    }

    /**
     * Сбрасывает интерфейс сервиса и уведомляет слушателя об отключении.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The event listener collections are not touched here, which lets the next
        // onServiceConnected re-register them.
        mBoundServiceInterface = null;
        MdaSdkCore.getInstance().onMdaServiceConnectionClosed(this);
        mServiceConnected = false;
        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mServiceConnectionListener.onDisconnected();
                // Secure strings are freed on the main thread only after the onDisconnected
                // callback has returned.
                SecureStringsManager.getInstance().freeUpSecureStrings();
            }
        });
    }

    /**
     * Устанавливает слушателя подключения соединения с сервисом.
     *
     * @param serviceConnectionListener Слушатель соединения сервиса.
     */
    public void setServiceConnectionListener(IMdaServiceConnectionListener serviceConnectionListener) {
        mServiceConnectionListener = serviceConnectionListener;
    }

    /**
     * Задает учетные данные MDA пользователя.
     *
     * @param credentials Учетные данные, которые задает хост.
     */
    public void setUserCredentials(final Map<String, SecureString> credentials) throws MdaSdkException {
        final Long result = AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.setUserCredentials(credentials);
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to set user credentials.");
            }
        });
        MdaSdkResult res = MdaSdkResult.fromId(result);
        if (res != MdaSdkResult.success)
            throw new MdaSdkException("Failed to set user credentials. Error: " + res.name());

        // Logs the raw numeric id, unlike getUserCredentials, which logs the enum name; it is
        // reached only when the result is success.
        MdaSdkLogger.i("Set user credentials result: " + result);
    }

    /**
     * Подписка на события MDA SDK. Уведомления происходят в основном потоке {@link MdaSdkCore#runOnMainThread(Runnable)}.
     *
     * @param event    Тип события, на которое клиент хочет быть уведомлен.
     * @param listener Коллбэк для подписки на это событие.
     */
    public void subscribeForMdaEvent(MdaEvent event, IMdaEventsListener listener) throws MdaSdkException {
        // The remote callback is registered only while neither collection holds a listener, so all
        // local listeners share one remote subscription; if that call throws, this listener is not
        // stored.
        if (!hasMdaEventsListeners()) {
            subscribeForMdaEvents();
        }

        List<IMdaEventsListener> listeners = mMdaSpecificEventListeners.get(event);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mMdaSpecificEventListeners.put(event, listeners);
        }

        // There is no duplicate check here: adding the same listener twice for one event makes it
        // fire twice, and a listener that is also in the all-events list gets the event once from
        // each.
        listeners.add(listener);
    }


    /**
     * Подписка на события MDA SDK. Уведомления происходят в основном потоке {@link MdaSdkCore#runOnMainThread(Runnable)}.
     *
     * @param listener Коллбэк для  подписки на все события.
     */
    public void subscribeForMdaEvents(IMdaEventsListener listener) throws MdaSdkException {
        if (!hasMdaEventsListeners()) {
            subscribeForMdaEvents();
        }

        // contains uses equals, so a listener already present in the all-events list is not added
        // again.
        if (!mMdaAllEventListeners.contains(listener)) {
            mMdaAllEventListeners.add(listener);
        }
    }

    /**
     * Отписка от всех событий
     */
    public void unsubscribeFromMdaEvents() {
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                // Both local collections are cleared inside the routine after the remote
                // unsubscribe call; once they are empty, the next subscribe call registers
                // mEventsCallback with the service again.
                mBoundServiceInterface.unsubscribeFromMdaEvents(mEventsCallback);
                mMdaAllEventListeners.clear();
                mMdaSpecificEventListeners.clear();
            }
        });
    }

    /**
     * Подписка на все события MDA SDK.
     */
    private void subscribeForMdaEvents() throws MdaSdkException {
        // Shared by both public subscribe methods and onServiceConnected; the handler passed
        // second turns a failed remote call into MdaSdkException.
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                mBoundServiceInterface.subscribeForMdaEvents(mEventsCallback);
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to subscribe to MDA SDK");
            }
        });
    }

    /**
     * Есть ли хотя бы один слушатель MDA событий
     */
    private boolean hasMdaEventsListeners() {
        // A map entry is created only together with a listener, and single entries are never
        // removed, so a non-empty map means at least one specific listener exists.
        return !mMdaAllEventListeners.isEmpty() || !mMdaSpecificEventListeners.isEmpty();
    }
    /**
     * Коллбек для aidl сервиса
     */
    private IMdaEventCallback mEventsCallback = new IMdaEventCallback.Stub() {
        /**
         * Событие от aidl сервиса
         */
        @Override
        public void onEvent(int id) {
            // Ids that fromInt maps to unknown are dropped here, before anything is posted to the
            // main thread.
            final MdaEvent event = MdaEvent.fromInt(id);
            if (event == MdaEvent.unknown) {
                return;
            }

            // AIDL stub callbacks arrive on a binder thread, so dispatch is posted to the main
            // thread, where the listener collections are read.
            MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Iterating over copies lets a handler subscribe or unsubscribe during
                    // dispatch without a ConcurrentModificationException; all-events listeners run
                    // before the listeners for this specific event.
                    for (IMdaEventsListener handler : new ArrayList<>(mMdaAllEventListeners)) {
                        handler.onEvent(event);
                    }

                    List<IMdaEventsListener> handlers = mMdaSpecificEventListeners.get(event);

                    if (handlers != null) {
                        for (IMdaEventsListener handler : new ArrayList<>(handlers)) {
                            handler.onEvent(event);
                        }
                    }
                    // Runs once per dispatched event, after every handler for that event has
                    // returned.
                    SecureStringsManager.getInstance().freeUpSecureStrings();
                }
            });
        }
    };

    /**
     * Преобразует словарь данных пользователя из aidl представления в пакетый в SecureString,
     * в представление ожидаемые пользователем
     */
    private static Map<String, SecureString> checkedAidlUserIdentityMap(Map userIdentityMap)
            throws MdaSdkInternalException {
        Map<String, SecureString> retUserIdentityMap = new HashMap<>();
        // The AIDL map arrives raw, so entries are read through an untyped iterator and every key
        // and value type is checked before it is copied.
        Iterator entries = userIdentityMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry;
            try {
                entry = (Map.Entry) entries.next();
            } catch (ClassCastException e) {
                MdaSdkLogger.x("UserIdentity Map contains wrong Entry", e);
                throw new MdaSdkInternalException("UserIdentity Map contains wrong Entry");
            }
            // Any non-String key or non-SecureString value aborts the whole conversion, and null
            // keys or values also fail these instanceof tests; for example, an entry with key
            // domain and a plain String value throws with a message naming domain, and nothing is
            // returned.
            if (!(entry.getKey() instanceof String)) {
                throw new MdaSdkInternalException("UserIdentity Map contains wrong Key type");
            }
            if (!(entry.getValue() instanceof SecureString)) {
                throw new MdaSdkInternalException("UserIdentity Map contains " +
                        "wrong Value type for Key: " + entry.getKey().toString());
            }

            retUserIdentityMap.put((String) entry.getKey(), (SecureString) entry.getValue());
        }

        return retUserIdentityMap;
    }

    /**
     * Конвертирует {@link Map} данных пользователя, в {@link IMdaUserIdentity},
     * для последующей передачи в коллбек
     */
    private static IMdaUserIdentity parseUserIdentity(Map<String, SecureString> userIdentityMap) {
        if (userIdentityMap == null) {
            return null;
        }

        // Fields absent from the map stay as empty strings, which keeps the non-null checks in
        // MdaUserIdentity satisfied.
        String username = "";
        String displayName = "";
        String domain = "";
        Map<String, String> customFields = new HashMap<>();
        for (Map.Entry<String, SecureString> entry : userIdentityMap.entrySet()) {
            String key = entry.getKey();
            // Each value is converted with toInsecureString; only the key is logged, never the
            // value.
            String value = entry.getValue().toInsecureString();
            MdaSdkLogger.i("Received user identity info key: " + key);

            // For example, {username: u1, dept: sales} yields username u1, an empty displayName
            // and domain, and customFields {dept: sales}; any key other than the three named ones
            // goes to customFields.
            switch (key) {
                case "username":
                    username = value;
                    break;
                case "displayName":
                    displayName = value;
                    break;
                case "domain":
                    domain = value;
                    break;
                default:
                    customFields.put(key, value);
                    break;
            }
        }

        return new MdaUserIdentity(username, displayName, domain, customFields);
    }
}
