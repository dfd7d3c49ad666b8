/*
 * Keeps per-key pools of prebuilt objects in one shared instance, so callers can take an object
 * and later hand it back. The first get for a key fills its pool with up to ten objects from the
 * factory. After that, every get polls the pool and falls back to calling the factory once the
 * pool is empty. stock returns objects to the pool, creating the pool if needed.
 */
package com.cysalix.rflow.ui.common.component;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * UIコンポーネント再利用マネージャ
 */
@Deprecated
public class ReusableComponentManager {

    private static final ReusableComponentManager instance = new ReusableComponentManager();

    private Map<Object, Deque<Object>> map;

    private ReusableComponentManager() {
        map = new HashMap<>();
    }

    public static ReusableComponentManager getInstance() {
        return instance;
    }

    public Object get(Object key, Callable<?> callable) {
        Deque<?> deque = map.get(key);
        if (deque == null) {
            deque = init(key, 10, callable);
        }

        if (deque.isEmpty()) {
            try {
                return callable.call();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return deque.poll();
        }
    }

    public void stock(Object key, Object obj) {
        Deque<Object> deque = map.get(key);
        if (deque == null) {
            deque = new ArrayDeque<>();
            map.put(key, deque);
        }
        deque.add(obj);
    }

    /**
     * Stops filling at the first factory exception, so the pool may hold fewer than stock objects,
     * or none.
     */
    private Deque<?> init(Object key, int stock, Callable<?> callable) {
        Deque<Object> deque = new ArrayDeque<>();
        for (int i = 0; i < stock; i++) {
            try {
                deque.add(callable.call());
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        map.put(key, deque);

        return deque;
    }

}
