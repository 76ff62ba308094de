    public final class Obstacle {
	/**
	 * X position of the top corner of the obstacle
	 */
	public int x;
	/**
	 * Y position of the top corner of the obstacle
	 */
	public int y;

	/**
	 * kind of the obstacle 0 far obstacles 1 near obstacles
	 * 
	 */
	public int kind;

	/**
	 * The obstacle is active or not
	 */
	public boolean active;

	public Game owner;

	public Obstacle(Game owner, int x, int y, boolean active, int kind) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.active = active;
		this.kind = kind;
	}

	public final void scroll(int scrollSpeed) {
          

		this.x = this.x - scrollSpeed;

                if(this.kind == 0){
                    if(this.x < -250)
                        owner.farObstacles.removeElement(this);
                }
		else{
                    if(this.kind == 1){
                        if(this.x < -100)
                            owner.nearObstacles.removeElement(this);
                    }
                }


	}

    }
