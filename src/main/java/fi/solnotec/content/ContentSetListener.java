package fi.solnotec.content;

/**
 * Callbacks for the retrieval of a content set (see ContentSetManager).
 */
public interface ContentSetListener
{
	void onContentSetRetrievalStarted();

	void onContentSetRetrievalProgress(int loaded, int total);

	void onContentSetReady();

	void onContentSetRetrievalError();
}
