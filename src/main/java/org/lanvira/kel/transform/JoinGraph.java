/*
 * Builds an undirected graph over variable names from the join factors of a condition and answers
 * reachability queries on it. The constructor classifies each conjunct of the condition, and for
 * equijoin, child-join and outer-join kinds it links that factor's open variables to one another
 * in both directions. Nodes are created on demand by getNode and stored by name in one shared map,
 * so querying an unknown name adds an isolated node. findLinks and findTerminalLinks both run a
 * breadth-first walk from a start set, and a target set can stop the walk from leaving it once
 * inside.
 */
package org.lanvira.kel.transform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.FormulaInfo;

public class JoinGraph
{
  /**
   * Name-to-node map shared by graph building and the queries; each name maps to a single Node.
   */
  Map<String, Node> nodes;

  public JoinGraph(Exp cond)
  {
    nodes = new HashMap<String, Node>();
    buildGraph(cond);
  }

  private void buildGraph(Exp cond)
  {
    for (Exp e : cond.getFactorList())
    {
      FormulaInfo ei = FormulaClassifier.classifier.classify(e);
      if (ei.type == FormulaInfo.FormulaType.EQUIJOIN || ei.type == FormulaInfo.FormulaType.CHILDJOIN || ei.type == FormulaInfo.FormulaType.OUTERJOIN || ei.type == FormulaInfo.FormulaType.OUTERCHILDJOIN)
      {
        List<String> vars = Utils.sort(ei.openVars);
        for (int i=0; i<vars.size(); i++)
        {
          Node iNode = getNode(vars.get(i));
          for (int j=0; j<ei.openVars.size(); j++)
          {
            if (i != j)
            {
              Node jNode = getNode(vars.get(j));
              iNode.add(jNode);
              jNode.add(iNode);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the node for name, creating and registering an empty one if it is absent; the query
   * methods also go through here, so they can grow the map.
   */
  public Node getNode(String name)
  {
    Node n = nodes.get(name);
    if (n == null)
    {
      n = new Node(name);
      nodes.put(name, n);
    }
    return n;
  }

  public Set<String> findLinks(Set<String> fromVars, Set<String> toVars)
  {
    Set<String> result = new HashSet<String>();

    Queue<Node> pending = getQueueFor(fromVars);
    while (!pending.isEmpty())
    {
      Node curr = pending.remove();
      result.add(curr.getName());
      for (Node link : curr.getLinks())
      {
        // A neighbor is queued if it is not yet recorded; once the walk stands on a toVars node,
        // it moves on only to other toVars nodes. Names enter result only when dequeued, so a node
        // can be queued more than once.
        if (!result.contains(link.getName()) && (!toVars.contains(curr.getName()) || toVars.contains(link.getName())))
        {
          pending.add(link);
        }
      }
    }

    return result;
  }

  public Set<String> findTerminalLinks(Set<String> fromVars, Set<String> toVars)
  {
    Set<String> result = new HashSet<String>();
    Set<Node> seen = new HashSet<Node>();
    
    Queue<Node> pending = getQueueFor(fromVars);
    while (!pending.isEmpty())
    {
      Node curr = pending.remove();
      seen.add(curr);
      result.add(curr.getName());
      for (Node link : curr.getLinks())
      {
        if (!seen.contains(link) && (toVars == null || !toVars.contains(curr.getName()) || toVars.contains(link.getName())))
        {
          // A node leaves the result as soon as it has one unseen neighbor it may move to, so only
          // dead ends remain; for the chain a-b-c walked from {a} with toVars null, a and b are
          // removed and the result is {c}.
          result.remove(curr.getName());
          pending.add(link);
        }
      }
    }

    return result;
  }

  private Queue<Node> getQueueFor(Set<String> vars)
  {
    Queue<Node> result = new LinkedList<Node>();
    for (String name : vars)
    {
      result.add(getNode(name));
    }
    return result;
  }


  public static class Node
  {
    private String name;

    private Set<Node> links;

    public Node(String name)
    {
      links = new HashSet<Node>();
      this.name = name;
    }

    public void add(Node other)
    {
      links.add(other);
    }

    public String getName()
    {
      return name;
    }

    public Set<Node> getLinks()
    {
      return links;
    }

    @Override
    public String toString()
    {
      return name;
    }

  }
}
