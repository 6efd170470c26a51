// Stand-in for the Flutter engine: the process-wide cache of engine groups by id.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterEngineGroupCache {
    private static final FlutterEngineGroupCache INSTANCE = new FlutterEngineGroupCache();
    private final Map<String, FlutterEngineGroup> groups = new ConcurrentHashMap<>();

    public static FlutterEngineGroupCache getInstance() {
        return INSTANCE;
    }

    public FlutterEngineGroup get(String groupId) {
        return groups.get(groupId);
    }

    public void put(String groupId, FlutterEngineGroup group) {
        groups.put(groupId, group);
    }
}
