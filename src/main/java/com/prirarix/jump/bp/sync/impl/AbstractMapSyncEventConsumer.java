package com.prirarix.jump.bp.sync.impl;

import com.prirarix.jump.bp.sync.SyncEventConsumer;

import java.util.Map;

/**
 * Map 同步事件消费者 实现类
 * 
 *
 */
public abstract class AbstractMapSyncEventConsumer implements SyncEventConsumer<Map<String, Object>> {

}
