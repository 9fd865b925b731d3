/*
 * Holds one attachment's file name, content type, size and content, all kept as strings.
 */
package de.solnotor.inubit.plugins.m365.attachment;

public record AttachmentData(
        String fileName,
        String fileContentType,
        String fileContentSize,
        String fileContent) {
}
