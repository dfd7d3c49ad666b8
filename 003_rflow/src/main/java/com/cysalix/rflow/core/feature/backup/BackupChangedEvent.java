package com.cysalix.rflow.core.feature.backup;

import com.cysalix.rflow.ui.common.event.SimpleEvent;

/**
 * This event is fired when the status of backup file is changed.
 */
public class BackupChangedEvent extends SimpleEvent {
}
