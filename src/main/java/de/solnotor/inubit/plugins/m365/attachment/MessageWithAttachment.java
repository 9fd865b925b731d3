package de.solnotor.inubit.plugins.m365.attachment;

import com.microsoft.graph.models.Message;

import java.util.List;

/**
 * Wrapper that is used to represent a graph message with its attachments
 * @param message : Graph message object
 * @param attachmentDataList : List of attachment objects
 */
public record MessageWithAttachment(Message message, List<AttachmentData> attachmentDataList) {
}
