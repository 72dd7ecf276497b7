/*
 * Holds one recipe step as a childless node in the step tree, keeping its wrapper and parent node;
 * findNode answers whether this leaf holds a given step, and the child-access methods refuse
 * calls.
 */
package rentarel.ssi.corex.recipe.swing.steptree;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;

import rentarel.ssi.corex.recipe.StepWrapper;

class LeafStepNode implements StepNode {
  private final TreeNode parent;
  private final StepWrapper stepWrapper;
 
  public LeafStepNode(StepWrapper stepWrapper, TreeNode parent) {
    this.parent = parent;
    this.stepWrapper = stepWrapper;
  }
  
  /**
   * Matches by reference identity, not equals; a match gives a one-element list holding this node,
   * and any other step gives null.
   */
  public List findNode(StepWrapper sw) {
    if (sw == stepWrapper) {
      LinkedList list = new LinkedList();
      list.add(this);
      return list;
    }
    else return null;
  }
   
  public StepWrapper getStep() {
    return stepWrapper;
  }

  public int getChildCount() {return 0;}
  public boolean getAllowsChildren() {return false;}
  public boolean isLeaf() {return true;}
  /**
   * Throws rather than returning an empty enumeration, so callers must check getChildCount or
   * isLeaf first.
   */
  public Enumeration children() {throw new UnsupportedOperationException();}
  public TreeNode getParent() {return parent;}
  public TreeNode getChildAt(int i) {throw new UnsupportedOperationException();}
  public int getIndex(TreeNode t) {throw new UnsupportedOperationException();}
  public String toString() {return stepWrapper.toString();}
}
