/*
 * Holds two composition parameters, text direction and ruby, as plain ints. It supports copying
 * through the copy constructor and set(), and isReComposition reports whether another instance
 * differs in either value.
 */
package jp.co.dalvozo.mecl;

public class MeCLParams {
    
    private int direction;
    private int ruby;
    
    public MeCLParams() {
        
    }
    
    public MeCLParams( final MeCLParams params ) {
        
        set( params );
    }

    public int getDirection() {
        return direction;
    }

    public int getRuby() {
        return ruby;
    }
    
    /**
     * Returns true when either field differs, and false when both match or params is null.
     */
    public boolean isReComposition( final MeCLParams params ) {
        
        if ( params == null ) {
            return false;
        }
        
        return ( direction != params.direction ) || ( ruby != params.ruby );
    }

    /**
     * params must be non-null; both fields are overwritten.
     */
    public void set( final MeCLParams params ) {
        
        direction = params.direction;
        ruby = params.ruby;
    }

    public void setDirection( final int direction ) {
        this.direction = direction;
    }
    
    public void setRuby( final int ruby ) {
        this.ruby = ruby;
    }
    
    @Override
    public String toString() {
        return String.format( "direction=%d;ruby=%d", direction, ruby );
    }
}
