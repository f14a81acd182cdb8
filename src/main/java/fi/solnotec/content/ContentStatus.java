/*
 * Enumerates the outcomes a content request can end in, from OK through connection, HTTP and
 * response failures, each carrying a fixed readable text.
 */
package fi.solnotec.content;

/**
 * The result of a content request.
 */
public enum ContentStatus
{
	OK("OK"),
	PENDING("Pending"),
	CANCELLED("Cancelled"),
	CONNECTION_REFUSED("Connection refused"),
	CONNECTION_TIMEOUT("Connection timeout"),
	SOCKET_TIMEOUT("Socket timeout"),
	HTTP_ERROR("HTTP error"),
	HTTP_NOT_FOUND("HTTP not found"),
	UNAUTHORIZED("Unauthorized"),
	INTERNAL_ERROR("Internal error"),
	REMOTE_HOST_ERROR("Remote host error"),
	UNDEFINED_URI("Undefined URI"),
	INVALID_URI("Invalid URI"),
	INVALID_RESPONSE_CONTENT("Invalid response content"),
	INVALID_RESPONSE_FORMAT("Invalid response format");

	/** Human readable description of the status. */
	public final String description;

	/**
	 * The constructor only stores the text, so each constant's description stays the same for the
	 * program's life.
	 */
	ContentStatus(String description)
	{
		this.description = description;
	}
}
