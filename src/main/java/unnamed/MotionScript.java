/*
 * Moves a Button along x or y in timed steps parsed from a comma-separated script. Each update
 * call shifts the target by the part of the step's distance due for the elapsed time, and advance
 * loads the next step once the duration passes. A step of "L" or "l" enables looping and is
 * blanked to null so advance skips it.
 */
package unnamed;

public final class MotionScript {
	public static int IDLE = 0, ACTIVE = 1;
	
	public int state = -1;
	
	public String key;
	public String[] steps;
	public int stepIndex = -1;
	public long stepStartTime = 0;
	public int delay = 0;
	public Button target;
	private World host;
	public String script;
	public boolean loop = false;
	public boolean finished = false;
	
	private String axis;
	
	private int distance,duration,travelled;

	public MotionScript(World host, int id,int subId,String s){
		state = ACTIVE;
		this.host = host;
		target = this.host.getById(id);
		key = id+"_"+subId;
		// Drops the "id_subId" prefix plus one separator character, so s must start with that key.
		script = s.substring(key.length()+1);
		stepIndex = -1;
		steps = StringUtils.split(script , ",");
		if (steps != null){
			for (int i=0; i<steps.length; i++){
				// an "L" step marks the script as looping
				if (steps[i]!=null && (steps[i].equals("L") || steps[i].equals("l"))){
					loop = true;
					steps[i] = null;
				}
				// Setting stepIndex to i-1 lets advance increment it to i and load the first
				// non-null step.
				if (steps[i] !=null && stepIndex == -1){
					stepIndex = i-1;
					advance();
				}
			}
		}
	}

	public MotionScript(String script){
		state = IDLE;
		this.script = script;
	}

	public final boolean isReady(){
		if (state == ACTIVE){
			return true;
		} else if (state == IDLE && this.stepStartTime+this.delay<System.currentTimeMillis()){
			return true;
		}
		
		return false;
	}
	
	public final void update(){
		if (state == IDLE){
			stepStartTime = System.currentTimeMillis();
		} else if (state == ACTIVE){
			int elapsed, diff;
			
			if(target != null && stepIndex >=0 && stepStartTime != 0){
				elapsed = (int)(System.currentTimeMillis()-stepStartTime);
				if ( elapsed>0){
					if (elapsed>duration){
						diff = distance-travelled;
					}else {
						// Integer interpolation: distance 100 and duration 500 give 50 at 250 ms,
						// then 80-50=30 more at 400 ms; a zero duration takes the branch above.
						diff = (elapsed)*distance/duration-(travelled);
					}
					
					travelled += diff;
					
					if (diff!=0){
						if (axis.equals("x"))target.setPosition(target.getX()+diff , target.getY());
						if (axis.equals("y"))target.setPosition(target.getX() , target.getY()+diff);
					}
				}
			}
			if (stepStartTime !=0 && System.currentTimeMillis()>stepStartTime + duration) advance();
		}
	}
	

	private void advance(){
		stepIndex++;
		
		if ( steps.length <= (stepIndex)){
			// Looping restarts at -1, so the recursive call loads index 0 or the next non-null
			// step.
			if (loop){
				stepIndex = -1;
				advance();
				return;
			}else{
				finished = true;
				return;
			}
		}
		
		if (steps[stepIndex] == null){
			advance();
			return;
		}
		
		if (host == null || target == null) return;
		String[] params;
		// step format: "<axis> <distance> <duration>"
		if ( (params = StringUtils.split(steps[stepIndex], " ")).length == 3 ){
			
			axis = params[0];
			distance = StringUtils.parseInt(params[1]);
			duration = StringUtils.parseInt(params[2]);
			travelled = 0;
			stepStartTime = System.currentTimeMillis();
		
		}
		
	}
	

	
	public final void release(){
		target = null;
		host = null;
		steps = null;
	}
}
