// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core;

public interface UpdateableItem {

	void updateItem(String File, int ItemType);

	JEibComponent getComponent();
}
