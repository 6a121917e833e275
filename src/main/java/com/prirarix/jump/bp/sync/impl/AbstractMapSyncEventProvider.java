package com.prirarix.jump.bp.sync.impl;

import com.prirarix.jump.bp.sync.SyncEventProvider;

import java.util.Map;

/**
 * Map 同步事件提供者 实现类
 * 
 *
 */
public abstract class AbstractMapSyncEventProvider implements SyncEventProvider<Map<String, Object>> {
}
