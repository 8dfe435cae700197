package C;

// SKELETON-H9
public interface DataSource
{
}
