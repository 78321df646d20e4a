package drivers.mews;

/** A Mews resource (room) as last read from resources/getAll; parent = ParentResourceId when it has one. */
public class Room {

	private final String id, name;
	private String state;
	private Boolean isActive;
	private String parent;

	public Room(String id, String name, String state, Boolean isActive) {
		this.id = id;
		this.name = name;
		this.state = state;
		this.isActive = isActive;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	/** A later poll's state of the same resource. */
	void update(String state, Boolean isActive) {
		this.state = state;
		this.isActive = isActive;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
}
