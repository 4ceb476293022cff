// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core;

public class JEibSimpleComponent extends JEibComponent {

	public JEibSimpleComponent(String Name, JEibComponent Parent) {
		super(Name, Parent);
	}
}
