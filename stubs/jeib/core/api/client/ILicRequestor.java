// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core.api.client;

public interface ILicRequestor {

	void connectAccepted(short Service, boolean Result);
}
