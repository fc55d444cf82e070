package com.talnoro.iso8583;

class LowerCase {
    /**
     * The setter accepts null, so isLowerCase can return null as well as true or false.
     */
    private  Boolean m_lowerCase = false;
    public Boolean isLowerCase() {
        return m_lowerCase;
    }

    public LowerCase() { }

    /**
     * Sets whether lower case is used
     *
     * @param lowerCase
     */
    public void setLowerCase(Boolean lowerCase) {
        this.m_lowerCase = lowerCase;
    }
}
