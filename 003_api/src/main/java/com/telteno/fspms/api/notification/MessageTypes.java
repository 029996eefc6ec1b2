/*
 * Registry of the shared message types, one static constant per event type. Each constant is built
 * with the JSON constructor of MessageType, which binds a payload class to its EventType so that
 * notifications of that type serialize and deserialize consistently.
 */
package com.telteno.fspms.api.notification;

import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.dbupdate.DbUpdateImpl;
import com.telteno.fspms.api.monitoring.HostInterfaceStatus;
import com.telteno.fspms.api.monitoring.ServerLoadService;
import com.telteno.fspms.api.monitoring.eventlog.PmsEvent;
import com.telteno.fspms.api.monitoring.feature.FeatureStatus;

/**
 * The class is abstract only so that it cannot be instantiated; it declares no abstract members.
 */
public abstract class MessageTypes {
	public static MessageType<PmsEvent> PMS_EVENT_LOGGED_MESSAGE = new MessageType<>(EventType.PMS_EVENT_LOGGED, PmsEvent.class);
	/**
	 * The DbUpdate interface is read back as DbUpdateImpl because deserialization needs a concrete
	 * class to instantiate.
	 */
	public static MessageType<DbUpdate> VIRUS_DEFINITIONS_UPDATE = new MessageType<>(EventType.VIRUS_DEFINITIONS_UPDATED, DbUpdateImpl.class);
	public static MessageType<FeatureStatus> SERVER_FEATURE_STATUS_UPDATE = new MessageType<>(EventType.SERVER_FEATURE_STATUS_UPDATED, FeatureStatus.class);
	public static MessageType<HostInterfaceStatus> HOST_INTERFACE_STATUS_UPDATE = new MessageType<>(EventType.HOST_INTERFACE_STATUS_UPDATED, HostInterfaceStatus.class);
	public static MessageType<Long> SERVER_DISK_SPACE_MESSAGE = new MessageType<>(EventType.SERVER_DISK_SPACE, Long.class);
	public static MessageType<ServerLoadService.Load> SERVER_LOAD_MESSAGE = new MessageType<>(EventType.SERVER_LOAD, ServerLoadService.Load.class);
	public static MessageType<Double> CPU_LOAD_MESSAGE = new MessageType<>(EventType.CPU_LOAD_UPDATED, Double.class);
}
